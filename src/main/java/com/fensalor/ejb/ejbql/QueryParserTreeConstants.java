/*
 * Numbers each kind of syntax-tree node the EJB QL query parser builds and maps each number back
 * to a readable name. The int constants run from 0 to 32 without gaps, and jjtNodeName holds one
 * string per constant in the same order, so jjtNodeName[k] names the node kind whose constant
 * equals k.
 */
package com.fensalor.ejb.ejbql;

/**
 * Holds only constants, so a class implementing this interface can use the names without
 * qualifying them.
 */
public interface QueryParserTreeConstants
{
    public int JJTSTART                      = 0;
    public int JJTSELECTCLAUSE               = 1;
    public int JJTFROMCLAUSE                 = 2;
    public int JJTWHERECLAUSE                = 3;
    public int JJTORDERBYCLAUSE              = 4;
    public int JJTORDERBYITEM                = 5;
    public int JJTVOID                       = 6;
    public int JJTCOLLECTIONMEMBERDECL       = 7;
    public int JJTRANGEVARIABLEDECL          = 8;
    public int JJTPATHEXPRESSION             = 9;
    public int JJTOREXPRESSION               = 10;
    public int JJTANDEXPRESSION              = 11;
    public int JJTNOTEXPRESSION              = 12;
    public int JJTISNULLEXPRESSION           = 13;
    public int JJTISEMPTYEXPRESSION          = 14;
    public int JJTLIKEEXPRESSION             = 15;
    public int JJTBETWEENEXPRESSION          = 16;
    public int JJTINEXPRESSION               = 17;
    public int JJTMEMBEROFEXPRESSION         = 18;
    public int JJTCOMPARISONEXPRESSION       = 19;
    public int JJTVALUELIST                  = 20;
    public int JJTBINARYOPERATOR             = 21;
    public int JJTBINARYEXPRESSION           = 22;
    public int JJTUNARYEXPRESSION            = 23;
    public int JJTUNARYOPERATOR              = 24;
    public int JJTFUNCTIONALEXPRESSION       = 25;
    public int JJTAGGREGATEEXPRESSION        = 26;
    public int JJTCOUNTEXPRESSION            = 27;
    public int JJTABSTRACTSCHEMA             = 28;
    public int JJTIDENTIFICATIONVAR          = 29;
    public int JJTFIELD                      = 30;
    public int JJTLITERAL                    = 31;
    public int JJTINPUTPARAM                 = 32;

    /**
     * Indexed by the JJT constants above, so adding or reordering a constant needs the matching
     * change here; for example JJTFIELD is 30 and jjtNodeName[30] is "Field". The entry at index
     * 6, for JJTVOID, is the lowercase string "void".
     */
    public String jjtNodeName[] = {
        "Start",
        "SelectClause",
        "FromClause",
        "WhereClause",
        "OrderByClause",
        "OrderByItem",
        "void",
        "CollectionMemberDecl",
        "RangeVariableDecl",
        "PathExpression",
        "OrExpression",
        "AndExpression",
        "NotExpression",
        "IsNullExpression",
        "IsEmptyExpression",
        "LikeExpression",
        "BetweenExpression",
        "InExpression",
        "MemberOfExpression",
        "ComparisonExpression",
        "ValueList",
        "BinaryOperator",
        "BinaryExpression",
        "UnaryExpression",
        "UnaryOperator",
        "FunctionalExpression",
        "AggregateExpression",
        "CountExpression",
        "AbstractSchema",
        "IdentificationVar",
        "Field",
        "Literal",
        "InputParam"
    };
}
