package org.daltetix;

import java.io.Serializable;

/**
 * The result of performing an operation.
 */
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 5160431187298340923L;

    /**
     * Semi enumerate class with the codes an operation can end with.
     */
    public static class ResultCode extends Constants.Mode {

        private static final long serialVersionUID = -4386284637391780217L;

        public ResultCode(String aName,String aDescription) {
            super(aName,aDescription);
        }
    }

    private ResultCode code=null;

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code=code;
    }
}
