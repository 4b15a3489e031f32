/*
 * Server-side dispatcher for remote calls to a CentralListenerImpl: dispatch works out which of
 * three operations is wanted, reads its four arguments from the call's input stream, calls the
 * matching method on the target object and writes the int result back. Operation numbers index the
 * operations array, so 0, 1 and 2 select initAccess, notifyAccess and notifyLogout. Each call is
 * handled in the same order: read the arguments, release the input, invoke the method, then
 * answer. getOperations exposes the same operation table.
 */
package org.daltetix.impl.uibcentral;

public final class CentralListenerImpl_Skel implements java.rmi.server.Skeleton {
    /**
     * Position in this array is the operation number used by dispatch, so reordering the entries
     * would change which method an incoming number reaches.
     */
    private static final java.rmi.server.Operation[] operations = { new java.rmi.server.Operation("int initAccess(java.lang.String, java.util.Map, java.lang.String, java.lang.String)"), new java.rmi.server.Operation("int notifyAccess(java.lang.String, java.util.Map, java.lang.String, java.lang.String)"), new java.rmi.server.Operation("int notifyLogout(java.lang.String, java.util.Map, java.lang.String, java.lang.String)") };
    /**
     * Compared with the caller's hash whenever a non-negative operation number arrives, so a
     * caller built against a different interface is rejected.
     */
    private static final long interfaceHash = 2294944141188563863L;

    public void dispatch(java.rmi.Remote $obj, java.rmi.server.RemoteCall call, int opnum, long $opHash) throws Exception {
        // A negative opnum means the caller names the method by hash instead of by index; each of
        // the three known hashes becomes an index, and any other hash is rejected before the
        // target object is touched.
        if (opnum < 0) {
            if ($opHash == -3704299031929961868L) {
                opnum = 0;
            }
            else if ($opHash == -3732717544738568146L) {
                opnum = 1;
            }
            else if ($opHash == 2468234138795082412L) {
                opnum = 2;
            }
            else throw new java.rmi.UnmarshalException("invalid method hash");
        }
        else {
            // With an explicit index, the hash must match the interface as a whole, so an index is
            // only accepted when both sides agree on the method table.
            if ($opHash != interfaceHash) {
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
            }
        }
        // Throws ClassCastException if the registered object is not a CentralListenerImpl.
        CentralListenerImpl server = (CentralListenerImpl) $obj;
        switch (opnum) {
        case 0:
        {
            String $param_String_1;
            java.util.Map $param_Map_2;
            String $param_String_3;
            String $param_String_4;
            try {
                java.io.ObjectInput in = call.getInputStream();
                // Arguments are read in declaration order (String, Map, String, String); a stream
                // written in another order or with other types fails here with ClassCastException
                // or an unmarshalling error.
                $param_String_1 = (String) in.readObject();
                $param_Map_2 = (java.util.Map) in.readObject();
                $param_String_3 = (String) in.readObject();
                $param_String_4 = (String) in.readObject();
            }
            catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                // The finally block releases the input side even when unmarshalling fails, and the
                // release always happens before the server method runs.
                call.releaseInputStream();
            }
            // Exceptions thrown by the server method are not caught here and propagate out of
            // dispatch.
            int $result = server.initAccess($param_String_1, $param_Map_2, $param_String_3, $param_String_4);
            try {
                // The true argument marks a normal return rather than an exceptional one.
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 1:
        {
            String $param_String_1;
            java.util.Map $param_Map_2;
            String $param_String_3;
            String $param_String_4;
            try {
                java.io.ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
                $param_Map_2 = (java.util.Map) in.readObject();
                $param_String_3 = (String) in.readObject();
                $param_String_4 = (String) in.readObject();
            }
            catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                call.releaseInputStream();
            }
            // Same read, release, invoke and reply sequence as case 0, here for notifyAccess.
            int $result = server.notifyAccess($param_String_1, $param_Map_2, $param_String_3, $param_String_4);
            try {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 2:
        {
            String $param_String_1;
            java.util.Map $param_Map_2;
            String $param_String_3;
            String $param_String_4;
            try {
                java.io.ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
                $param_Map_2 = (java.util.Map) in.readObject();
                $param_String_3 = (String) in.readObject();
                $param_String_4 = (String) in.readObject();
            }
            catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                call.releaseInputStream();
            }
            // Same sequence again, here for notifyLogout.
            int $result = server.notifyLogout($param_String_1, $param_Map_2, $param_String_3, $param_String_4);
            try {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        default:
            // Reached when an index above 2 has passed the interface-hash check.
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }

    public java.rmi.server.Operation[] getOperations() {
        // Returns a copy so callers cannot reorder or replace entries in the shared table that
        // dispatch relies on.
        return operations.clone();
    }
}
