/*
 * Wraps a CDI AnnotatedType so that it reports one extra scope annotation and passes everything
 * else through unchanged. The constructor copies the delegate's annotations into a private set and
 * adds the scope. getAnnotation, getAnnotations and isAnnotationPresent answer from that set,
 * while the other methods forward to the delegate, so constructors, fields and methods keep only
 * their own annotations.
 */
package com.fensalor.rs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.spi.AnnotatedConstructor;
import javax.enterprise.inject.spi.AnnotatedField;
import javax.enterprise.inject.spi.AnnotatedMethod;
import javax.enterprise.inject.spi.AnnotatedType;

public class JaxrsAnnotatedType<TYPE> implements AnnotatedType<TYPE> {

    private AnnotatedType<TYPE> delegate;

    // The delegate's annotations plus the scope, computed once at construction time
    private Set<Annotation> annotations = new HashSet<Annotation>();

    public JaxrsAnnotatedType(AnnotatedType<TYPE> delegate, Annotation scope) {
        this.delegate = delegate;
        this.annotations.addAll(delegate.getAnnotations());
        // If the delegate already holds an equal annotation, the set keeps one copy. An unequal
        // one of the same type sits beside the scope, and getAnnotation then returns whichever the
        // hash set iterates first.
        this.annotations.add(scope);
    }

    @Override
    public Set<AnnotatedConstructor<TYPE>> getConstructors() {
        return this.delegate.getConstructors();
    }

    @Override
    public Set<AnnotatedField<? super TYPE>> getFields() {
        return this.delegate.getFields();
    }

    @Override
    public Class<TYPE> getJavaClass() {
        return this.delegate.getJavaClass();
    }

    @Override
    public Set<AnnotatedMethod<? super TYPE>> getMethods() {
        return this.delegate.getMethods();
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
        // Matches by annotationType() rather than getClass(), because an annotation instance's
        // class is an implementing class, not the annotation interface.
        for (Annotation annotation : this.annotations) {
            if (annotationType.equals(annotation.annotationType())) {
                return annotationType.cast(annotation);
            }
        }
        return null;
    }

    @Override
    public Set<Annotation> getAnnotations() {
        return Collections.unmodifiableSet(this.annotations);
    }

    @Override
    public Type getBaseType() {
        return this.delegate.getBaseType();
    }

    @Override
    public Set<Type> getTypeClosure() {
        return this.delegate.getTypeClosure();
    }

    @Override
    public boolean isAnnotationPresent(Class<? extends Annotation> annotationType) {
        return getAnnotation(annotationType) != null;
    }
}
