/*
 * Entity reference event carrying the entity's name and, when supplied, its declaration; both
 * start null. XMLEventAllocatorImpl sets only the name.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.EntityReference;

public class EntityReferenceImpl extends XMLEventImpl 
    implements EntityReference {
    private EntityDeclaration declaration;
    private String name;;

    public EntityReferenceImpl() {
	super(ENTITY_REFERENCE);
    }

    public EntityDeclaration getDeclaration() {
	return declaration;
    }

    public void setDeclaration(EntityDeclaration decl) {
	declaration = decl;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }
}
