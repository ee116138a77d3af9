// Stand-in for JACOB's com.jacob.com.ComFailException (no COM here): the unchecked failure of a
// call on a component.
package com.jacob.com;

public class ComFailException extends RuntimeException {
    public ComFailException(String message) {
        super(message);
    }
}
