package org.daltetix;

import org.daltetix.log.Logger;

/**
 * Creates the operation that its descriptor names. The instance is made on the first request and
 * then shared by every request of the operation.
 */
public class OperationFactory {

    private BasicOperationDescriptor theDescriptor;

    private Operation theOperation=null;

    public OperationFactory(BasicOperationDescriptor theDescriptor) {
        this.theDescriptor=theDescriptor;
    }

    public BasicOperationDescriptor getDescriptor() {
        return theDescriptor;
    }

    public synchronized Operation getOperation(Logger theLogger) throws AbstractElementException {
        if (theOperation==null)
            theOperation=(Operation)AbstractElement.getAbstractElement(theDescriptor,
                    AbstractElement.prepareProperties(theDescriptor.getPropertyFileName(),
                            theDescriptor.getInitProperties()),Operation.class,theLogger);
        return theOperation;
    }
}
