package com.fensalor.corba.rmi;

import java.io.Serializable;

/**
 * Marks a value type that generated stubs and ties pass as plain Java serialization bytes
 * (Util.writeValueOpt/readValueOpt) instead of as an RMI-IIOP value.
 */
public interface ValuePassingOptimization extends Serializable {
}
