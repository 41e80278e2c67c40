/*
 * Stand-in for the outside serial library's connection options (no registry serves that library):
 * the members that this project calls, written from its callers.
 */
package com.bugull.okserial;

import com.bugull.okstream.iocore.IParser;

/**
 * The settings of one serial connection: the parser that cuts its messages.
 */
public class Options {

    private final IParser parser;

    private Options(IParser parser) {
        this.parser = parser;
    }

    public IParser getParser() {
        return parser;
    }

    public static class OptionsBuilder {
        private IParser parser;

        public OptionsBuilder parser(IParser parser) {
            this.parser = parser;
            return this;
        }

        public Options build() {
            return new Options(parser);
        }
    }
}
