/*
 * Locale variant that reads its own Messages_en.xml catalog.
 */
package com.fensalor.web.resources;

public class Messages_en extends Messages {}
