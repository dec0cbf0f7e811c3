package com.fensalor.corba.rmi.generator;

import java.util.Comparator;

/*
 Orders user exceptions (IDL entity exceptions that are not CORBA user
 exceptions) before all other types; any other pair compares as equal.
 */
class UserExceptionComparator implements Comparator<CompoundType> {
   
    /**
     * Returns -1 when only t1 is a user exception and 1 when only t2 is. A stable sort with this
     * comparator moves user exceptions first and keeps the rest in their order.
     */
    public int compare(CompoundType t1, CompoundType t2) {
        // Only compare if one is a user exception and the other is not:
        if (isUserException(t1)) {
            if (!isUserException(t2))
                return -1;
        } else if (isUserException(t2)) {
            if (!isUserException(t1))
                return 1;
        }

        return 0;
    }
    
    private boolean isUserException(CompoundType t) {
        return t.isIDLEntityException() && !t.isCORBAUserException();
    }
}
