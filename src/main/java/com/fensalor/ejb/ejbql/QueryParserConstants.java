/*
 * Token kind numbers used by the query lexer and parser. Kinds 1 to 5 have no named constant but
 * still have entries in tokenImage. DEFAULT names a lexical state, not a token, even though its
 * value equals EOF.
 */
package com.fensalor.ejb.ejbql;

public interface QueryParserConstants
{
  int EOF                = 0;
  int AND                = 6;
  int AS                 = 7;
  int ASC                = 8;
  int AVG                = 9;
  int BETWEEN            = 10;
  int COUNT              = 11;
  int DESC               = 12;
  int DISTINCT           = 13;
  int EMPTY              = 14;
  int ESCAPE             = 15;
  int FALSE              = 16;
  int FROM               = 17;
  int IN                 = 18;
  int IS                 = 19;
  int LIKE               = 20;
  int MAX                = 21;
  int MIN                = 22;
  int MEMBER             = 23;
  int NOT                = 24;
  int NULL               = 25;
  int OBJECT             = 26;
  int OF                 = 27;
  int OR                 = 28;
  int ORDER_BY           = 29;
  int SELECT             = 30;
  int SUM                = 31;
  int TRUE               = 32;
  int UNKNOWN            = 33;
  int WHERE              = 34;
  /**
   * WS and the kinds after it that are never emitted alone, such as LETTER, DIGIT and EXPONENT,
   * still take numbers so that tokenImage stays indexed by kind.
   */
  int WS                 = 35;
  int IDENTIFIER         = 36;
  int LETTER             = 37;
  int DIGIT              = 38;
  int INTEGER_LITERAL    = 39;
  int FLOATING_LITERAL   = 40;
  int EXPONENT           = 41;
  int STRING_LITERAL     = 42;
  int INPUT_PARAM        = 43;
  int LP                 = 44;
  int RP                 = 45;
  int COMMA              = 46;
  int DOT                = 47;
  int PLUS               = 48;
  int MINUS              = 49;
  int TIMES              = 50;
  int DIVIDE             = 51;
  int EQ                 = 52;
  int GT                 = 53;
  int GE                 = 54;
  int LT                 = 55;
  int LE                 = 56;
  int NE                 = 57;

  /**
   * The lexical state the lexer starts in.
   */
  int DEFAULT            = 0;

  /**
   * Indexed by token kind, so the entry at SELECT (30) is the quoted word SELECT. Quoted entries
   * are literal text, while entries in angle brackets name token classes; messages show this form
   * when listing tokens.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"AND\"",
    "\"AS\"",
    "\"ASC\"",
    "\"AVG\"",
    "\"BETWEEN\"",
    "\"COUNT\"",
    "\"DESC\"",
    "\"DISTINCT\"",
    "\"EMPTY\"",
    "\"ESCAPE\"",
    "\"FALSE\"",
    "\"FROM\"",
    "\"IN\"",
    "\"IS\"",
    "\"LIKE\"",
    "\"MAX\"",
    "\"MIN\"",
    "\"MEMBER\"",
    "\"NOT\"",
    "\"NULL\"",
    "\"OBJECT\"",
    "\"OF\"",
    "\"OR\"",
    "<ORDER_BY>",
    "\"SELECT\"",
    "\"SUM\"",
    "\"TRUE\"",
    "\"UNKNOWN\"",
    "\"WHERE\"",
    "<WS>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "<INTEGER_LITERAL>",
    "<FLOATING_LITERAL>",
    "<EXPONENT>",
    "<STRING_LITERAL>",
    "<INPUT_PARAM>",
    "\"(\"",
    "\")\"",
    "\",\"",
    "\".\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"=\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"<>\"",
  };
}
