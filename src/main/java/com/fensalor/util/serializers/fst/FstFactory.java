/*
 * Wraps one FSTConfiguration that every FST stream it creates shares. The constructor registers
 * each class from SerializableClassRegistry with that configuration, so registration happens once
 * per factory, before any stream exists.
 */
package com.fensalor.util.serializers.fst;

import com.fensalor.fst.de.ruedigermoeller.serialization.FSTConfiguration;
import com.fensalor.fst.de.ruedigermoeller.serialization.FSTObjectInput;
import com.fensalor.fst.de.ruedigermoeller.serialization.FSTObjectOutput;
import com.fensalor.util.serializers.SerializableClassRegistry;

import java.io.InputStream;
import java.io.OutputStream;

public class FstFactory {
	private final FSTConfiguration configuration;
	
	
	public static FstFactory newFstFactory(FSTConfiguration configuration) {
		return new FstFactory(configuration);
	}
	
	private FstFactory(FSTConfiguration configuration) {
		this.configuration = configuration;
		
		// Each class goes in its own one-element call, and the passed configuration is changed in
		// place, so other code holding it sees these registrations too.
		for (Class<?> clazz : SerializableClassRegistry.getRegisteredClasses()) {
            this.configuration.registerClass(new Class<?>[] {clazz});
        }
	}
	
	public FSTObjectOutput getObjectOutput(OutputStream outputStream) {
		return new FSTObjectOutput(outputStream, this.configuration);
	}
	public FSTObjectInput getObjectInput(InputStream inputStream) {
		return new FSTObjectInput(inputStream, this.configuration);
	}
	
	/**
	 * Unlike the stream overload, this asks the configuration itself for an input over the byte
	 * array.
	 */
	public FSTObjectInput getObjectInput(byte[] buffer) {
		return this.configuration.getObjectInput(buffer);
	}
}
