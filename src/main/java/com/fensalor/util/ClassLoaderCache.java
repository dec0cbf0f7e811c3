package com.fensalor.util;

/**
 * @description If the container has to perform anything for each new class loader 
 * that the custom class loader create, it can inform the class loader to do 
 * this by call a static method of the container.This interface help the 
 * container do something about the class loader it has never known. 
 */
public interface ClassLoaderCache {
  /**
   * Search the class by name in the classloaders' local cache.This method should never
   * call the loadClass method.
   * @param name the class name you want to fetch
   * @return the class if in cache,and null if not in cache 
   */
  public Class<?> searchInLocalCache(String name);
}
