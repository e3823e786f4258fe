// Stand-in for Renjin's org.renjin.parser.ParseException: R code that does not parse.
package org.renjin.parser;

public class ParseException extends RuntimeException {

    public ParseException(String message) {
        super(message);
    }
}
