/*
 * Builds the tree of a tag file and checks its directives and actions. Tag directive attributes
 * are stored in the same way as page directive attributes. Attribute and variable directives
 * become TagFileAttribute and TagFileVariable entries on the tag-file root. The jsp:invoke and
 * jsp:doBody visits check those actions, with jsp:invoke checked against the declared attributes.
 * validateTree checks name uniqueness across dynamic-attributes, attributes and variables, along
 * with the constraints on name-from-attribute. Problems are logged and processing continues rather
 * than stopping at the first one.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.server.VMOptions;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Location;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * A visitor that builds the tag file tree from parse events.
 */
public class TagFileTreeMaker extends TreeMaker {

    public TagFileTreeMaker(final JspCompilationContext ctxt) {
        super(ctxt);
    }

    public Node.Root createRootNode() {
        return new Node.TagFileRoot();
    }

    /**
     * Every attribute is first stored through processRootAttribute. body-content is then limited
     * to scriptless, tagdependent, empty or JSP, and a given dynamic-attributes value must be a
     * Java identifier.
     */
    protected void processTagDirective(final Map<String, String> atts, final Location loc) {
        for (final Map.Entry<String, String> e : atts.entrySet()) {
            processRootAttribute(e.getKey(), e.getValue(), loc);
        }
        final String bodyContent = atts.get("body-content");
        if (bodyContent != null && !bodyContent.equals("scriptless") && !bodyContent.equals("tagdependent") &&
            !bodyContent.equals("empty") && !bodyContent.equals("JSP")) {
            log.error(loc, "JSP_TAGFILE_INVALID_BODY_CONTENT", bodyContent);
        }
        final String dynaAtts = atts.get("dynamic-attributes");
        if (dynaAtts != null && !isJavaIdentifier(dynaAtts)) 
            log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "dynamic-attributes");
    }

    /**
     * Uses the same scheme as for pages but with the tag-directive attribute set: the first value
     * is kept, conflicting repeats are logged and imports are joined with commas.
     */
    private void processRootAttribute(String name, final String value, final Location loc) {
        name = name.intern();
        if (name == "display-name" || name == "body-content" || name == "dynamic-attributes" || 
            name == "small-icon" || name == "large-icon" || name == "description" || name == "example" ||
            name == "language" || name == "pageEncoding" || name == "isELIgnored" ||
            name == "deferredSyntaxAllowedAsLiteral" || name == "trimDirectiveWhitespaces") {
            String oldValue = inner.getAttribute(name);
            if (oldValue == null) {
               inner.setAttribute(name, value);
            } else if (!oldValue.equals(value)) 
                log.error(loc, "JSP_DUP_DIRECTIVE_ATTRIBUTE", name);
        } else if (name == "import") {
            String imports = root.getAttribute("import");
            if (imports == null) imports = value; else
                imports = imports + "," + value;
            root.setAttribute("import", imports);
        } else 
            log.error(loc, "JSP_UNKNOWN_TAG_DIRECTIVE_ATTRIBUTE", name);
    }

    /**
     * Each known key is removed from the map as it is read, so whatever remains afterwards is
     * reported as an invalid attribute.
     */
    protected void processAttributeDirective(final Map<String, String> atts, final Location loc) {
        String name = atts.remove("name");
        String type = atts.remove("type");
        boolean required = getBoolean(atts, "required", false, loc);
        boolean fragment = getBoolean(atts, "fragment", false, loc);
        // The containsKey checks must run before getBoolean, because getBoolean removes the same
        // key and would make it look unspecified.
        boolean rtexprvalueSpecified = atts.containsKey("rtexprvalue");
        boolean rtexprvalue = getBoolean(atts, "rtexprvalue", true, loc);
        boolean deferredValueSpecified = atts.containsKey("deferredValue");
        boolean deferredValue = getBoolean(atts, "deferredValue", false, loc);
        String deferredValueType = atts.remove("deferredValueType");
        boolean deferredMethodSpecified = atts.containsKey("deferredMethod");
        boolean deferredMethod = getBoolean(atts, "deferredMethod", false, loc);
        String deferredMethodSignature = atts.remove("deferredMethodSignature");
        String description = atts.remove("description");
        if (atts.size() != 0) {
            for (final String unknownName : atts.keySet()) log.error(loc, "JSP_INVALID_ATTRIBUTE", unknownName);
        }
        // A fragment attribute may not declare a type or rtexprvalue; it is always typed
        // JspFragment and treated as a runtime value.
        if (fragment) {
            if (type != null) log.error(loc, "JSP_SPECIFY_ATTRIBUTE_TYPE_FOR_FRAGMENT");
            if (rtexprvalueSpecified) log.error(loc, "JSP_SPECIFY_RTEXPRVALUE_FOR_FRAGMENT");
            type = "javax.servlet.jsp.tagext.JspFragment";
            rtexprvalue = true;
        }
        // Giving deferredValueType implies deferredValue, unless deferredValue was explicitly
        // "false", which is an error. deferredMethodSignature works the same way for
        // deferredMethod.
        if (deferredValueType != null) {
            if (deferredValueSpecified && !deferredValue) log.error(loc, "JSP_DEFERRED_VALUE_NOT_TRUE");
            else deferredValue = true;
        }
        if (deferredMethodSignature != null) {
            if (deferredMethodSpecified && !deferredMethod) log.error(loc, "JSP_DEFERRED_METHOD_NOT_TRUE");
            else deferredMethod = true;
        }
        // In strict mode, deferred attributes need a web module reporting version 2.5.
        if ((deferredValue || deferredMethod) && VMOptions.strict() && !context.getWebModule().isVersion(2, 5)) 
            log.rawError(loc, "Only JSP 2.1 supports deferredValue or deferredMethod");
        if (deferredValue && deferredMethod) 
            log.error(loc, "JSP_BOTH_DEFERRED_VALUE_AND_METHOD");
        if (fragment && (deferredValue || deferredMethod)) 
            log.error(loc, "JSP_DEFERRED_FRAGMENT");
        // Deferred attributes default rtexprvalue to false unless it was given. For example,
        // deferredValueType="java.util.Date" alone gives deferredValue true, rtexprvalue false and
        // type javax.el.ValueExpression. Adding rtexprvalue="true" makes the type java.lang.Object
        // instead.
        if (deferredValue || deferredMethod) {
            if (!rtexprvalueSpecified) rtexprvalue = false;
            if (rtexprvalue) type =  "java.lang.Object";
            else if (deferredValue) type =  "javax.el.ValueExpression";
            else if (deferredMethod) type =  "javax.el.MethodExpression";
        }
        // A missing or empty type means java.lang.String, and a declared primitive type name is
        // logged as an error.
        if (type == null || type.length() == 0) type = "java.lang.String"; else 
            if (isPrimitiveType(type)) log.error(loc, "JSP_PRIMITIVE_ATTRIBUTE_TYPE", name);
        // Only a present name that is a Java identifier produces a recorded attribute; the earlier
        // checks only log.
        if (name == null || name.length() == 0) 
            log.error(loc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE", "attribute", "name");
        else {
            if (!isJavaIdentifier(name)) 
                log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "name");
            else {
                final TagAttributeInfo attInfo = new TagAttributeInfo(name, required, type,
                rtexprvalue, fragment, description, deferredValue, deferredMethod, deferredValueType,
                deferredMethodSignature);
                ((Node.TagFileRoot) root).addTagAttributeInfo(new Node.TagFileAttribute(attInfo, loc));
            }
        }
    }

    /**
     * Either name-given is used alone, or name-from-attribute is paired with alias, in which case
     * the alias is stored as the given name. Without either name, nothing is recorded.
     */
    protected void processVariableDirective(final Map<String, String> atts, final Location loc) {
        String name_given = atts.remove("name-given");
        final String name_from_attribute = atts.remove("name-from-attribute");
        final String alias = atts.remove("alias");
        String variable_class = atts.remove("variable-class");
        boolean declare = getBoolean(atts, "declare", true, loc);
        String scope = atts.remove("scope");
        String description = atts.remove("description");
        if (atts.size() != 0) {
            for (final String unknownName : atts.keySet()) log.error(loc, "JSP_INVALID_ATTRIBUTE", unknownName);
        }
        if (name_given != null) {
            if (!isJavaIdentifier(name_given)) 
                log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "name-given");
            if (name_from_attribute != null || alias != null) 
                log.error(loc, "JSP_VARIABLE_BOTH_NAME_GIVEN_AND_FROM_ATTR");
        } else {
            if (name_from_attribute == null) {
                log.error(loc, "JSP_VARIABLE_NO_NAME");
                return;
            }
            if (!isJavaIdentifier(name_from_attribute)) 
                log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "name-from-attribute");
            if (alias == null || alias.length() == 0) 
                log.error(loc, "JSP_VARIABLE_NO_ALIAS");
            else if (!isJavaIdentifier(alias)) 
                log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "alias");
            name_given = alias;
        }
        // The defaults are class java.lang.String, declare true and scope NESTED. An unrecognised
        // scope logs an error and falls back to NESTED.
        if (variable_class == null || variable_class.length() == 0) variable_class = "java.lang.String";
        int scopeId;
        if (scope == null) scopeId = VariableInfo.NESTED;
        else if (scope.equals("AT_BEGIN")) scopeId = VariableInfo.AT_BEGIN;
        else if (scope.equals("AT_END")) scopeId = VariableInfo.AT_END;
        else if (scope.equals("NESTED")) scopeId = VariableInfo.NESTED;
        else {
            log.error(loc, "JSP_VARIABLE_ILLEGAL_SCOPE_VALUE");
            scopeId = VariableInfo.NESTED;
        }
        final TagVariableInfo var = new TagVariableInfo(name_given, name_from_attribute, variable_class, declare, scopeId);
        ((Node.TagFileRoot) root).addTagVariableInfo(new Node.TagFileVariable(var, loc));
    }

    /**
     * The fragment attribute must name a declared attribute whose fragment flag is set. A matching
     * attribute that is not a fragment is logged once and ends the search. The action must also
     * have an empty body.
     */
    public void visit(final Node.Invoke node) {
        final String fragment = node.getAttribute("fragment");
        if (fragment != null) {
            boolean found = false;
            for (final Node.TagFileAttribute attribute : ((Node.TagFileRoot) root).getTagAttributeInfos()) {
                final TagAttributeInfo att = attribute.getAttribute();
                if (!fragment.equals(att.getName())) continue;
                found = true;
                if (!att.isFragment()) {
                    log.error(node.getLocation(), "JSP_INVOKE_NON_FRAGMENT", fragment);
                    break;
                }
            }
            if (!found) log.error(node.getLocation(), "JSP_FRAGMENT_ATTRIBUTE_NOT_FOUND", fragment);
        }
        if (!node.isEmpty()) log.error(node.getLocation(), "JSP_TAG_EMPTY_BODY_CONTENT", "jsp:invoke");
        validateInvokeAttributes(node);
    }

    public void visit(final Node.DoBody node) {
        if (!node.isEmpty()) log.error(node.getLocation(), "JSP_TAG_EMPTY_BODY_CONTENT", "jsp:doBody");
        validateInvokeAttributes(node);
    }

    /**
     * var and varReader exclude each other, scope needs one of them, and scope is limited to page,
     * request, session or application. For example, scope="request" with neither var nor varReader
     * logs JSP_INVOKE_NO_VAR_FOR_SCOPE.
     */
    private void validateInvokeAttributes(final Node node) {
        final String var = node.getAttribute("var");
        final String varReader = node.getAttribute("varReader");
        final String scope = node.getAttribute("scope");
        if (var != null && varReader != null) 
            log.error(node.getLocation(), "JSP_INVOKE_BOTH_VAR_AND_VARREADER");
        if (scope != null && var == null && varReader == null) 
            log.error(node.getLocation(), "JSP_INVOKE_NO_VAR_FOR_SCOPE");
        if (scope != null && !scope.equals("page") && !scope.equals("request") &&
            !scope.equals("session") && !scope.equals("application")) {
            log.error(node.getLocation(), "JSP_ILLEGAL_SCOPE_VALUE", "jsp:invoke", scope);
        }
    }

    /**
     * The base checks run first. uniqueNames is one namespace shared by dynamic-attributes,
     * attribute names and variable given names, filled in that order. A variable that reuses an
     * attribute name is therefore reported with the attribute's line.
     */
    public void validateTree() throws IOException {
        super.validateTree();
        final Map<String, Location> uniqueNames = new HashMap<String, Location>();
        final Map<String, Location> uniqueNamesFromAtt = new HashMap<String, Location>();
        final Node.TagFileRoot root = (Node.TagFileRoot) this.root;
        final Location loc = root.getLocation();
        String dynaAtts = root.getAttribute("dynamic-attributes");
        if (dynaAtts != null && !uniqueNames.containsKey(dynaAtts)) uniqueNames.put(dynaAtts, loc);
        for (final Node.TagFileAttribute attribute : root.getTagAttributeInfos()) {
            final TagAttributeInfo att = attribute.getAttribute();
            if (uniqueNames.containsKey(att.getName())) {
                log.error(attribute.getLocation(), "JSP_TAGFILE_DUP_ATTRIBUTE", att.getName(), 
                (Object) uniqueNames.get(att.getName()).getLine());
            } else uniqueNames.put(att.getName(), attribute.getLocation());
        }
        for (final Node.TagFileVariable variable : root.getTagVariableInfos()) {
            final TagVariableInfo var = variable.getVariable();
            if (uniqueNames.containsKey(var.getNameGiven())) {
                log.error(variable.getLocation(), "JSP_TAGFILE_DUP_VARIABLE", var.getNameGiven(),
                (Object) uniqueNames.get(var.getNameGiven()).getLine());
            } else uniqueNames.put(var.getNameGiven(), variable.getLocation());
            // The source name of a name-from-attribute variable must be unique among such
            // variables. It must also name a declared attribute that is a required
            // java.lang.String and cannot take runtime values. Because rtexprvalue defaults to
            // true, that attribute must say rtexprvalue="false" to pass.
            final String name = var.getNameFromAttribute();
            if (name == null) continue;
            if (uniqueNamesFromAtt.containsKey(name)) {
                log.error(variable.getLocation(), "JSP_TAGFILE_DUP_NAME_FROM_ATTRIBUTE", 
                name, (Object) uniqueNamesFromAtt.get(name).getLine());
            } else uniqueNamesFromAtt.put(name, variable.getLocation());
            final TagAttributeInfo att = getTagAttributeInfo(name);
            if (att == null) 
                log.error(variable.getLocation(), "JSP_TAGFILE_NO_NAME_FROM_ATTRIBUTE", name);
            else if (!"java.lang.String".equals(att.getTypeName()) || !att.isRequired() || att.canBeRequestTime()) 
                log.error(variable.getLocation(), "JSP_TAGFILE_BAD_NAME_FROM_ATTRIBUTE", name);
        }
    }

    /**
     * Searches the declared attributes linearly by name and returns the first match, or null if
     * none matches.
     */
    private TagAttributeInfo getTagAttributeInfo(final String name) {
        final Node.TagFileRoot root = (Node.TagFileRoot) this.root;
        for (final Node.TagFileAttribute attribute : root.getTagAttributeInfos()) {
            final TagAttributeInfo att = attribute.getAttribute();
            if (name.equals(att.getName())) return att;
        }
        return null;
    }

    /**
     * Removes the key so it is not counted as unknown. Only the exact values "true" and "false"
     * are accepted; anything else logs an error and yields the default.
     */
    private boolean getBoolean(final Map<String, String> atts, final String name, final boolean deflt, final Location loc) {
        final String value = atts.remove(name);
        if (value == null) return deflt;
        if (value.equals("false")) return false;
        if (value.equals("true")) return true;
        log.error(loc, "JSP_ILLEGAL_BOOLEAN_VALUE", name);
        return deflt;
    }

    /**
     * Matches the eight Java primitive type names.
     */
    private boolean isPrimitiveType(final String typeName) {
        return typeName.equals("boolean") || typeName.equals("byte") ||
               typeName.equals("char")   || typeName.equals("short") ||
               typeName.equals("int")    || typeName.equals("long") ||
               typeName.equals("float")  || typeName.equals("double");
    }

}
