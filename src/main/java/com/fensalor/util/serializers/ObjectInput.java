package com.fensalor.util.serializers;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Object read side. The Class and Type overloads let a provider rebuild generic or typed values
 * that a plain readObject cannot infer.
 */
public interface ObjectInput extends DataInput {
	/**
     * Read object
     */
	public Object readObject() throws IOException, ClassNotFoundException;
    
	/**
     * Read java object
     * @param clazz
     * @throws java.lang.ClassNotFoundException
     */
	public <T> T readObject(Class<T> clazz) throws IOException, ClassNotFoundException;
	
	/**
     * Read object
     * @param clazz
     * @param t
     * @throws java.lang.ClassNotFoundException
     */
	public <T> T readObject(Class<T> clazz, Type t) throws IOException, ClassNotFoundException;

}
