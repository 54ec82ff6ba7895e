/*
 * Lexical grammar of the Power Query formula language (M), written from Microsoft's published
 * "Power Query M language specification" (lexical grammar). Whitespace and comments go to the
 * hidden channel; regular identifiers may contain dots (Table.AddColumn).
 */
lexer grammar PowerQueryLexer;

// Syntax errors are not printed; the visitors report them (error nodes) through the collector log.
@members {
    { removeErrorListeners(); }
}

WS            : [ \t\r\n\u000B\u000C\u00A0\u2028\u2029\uFEFF]+ -> channel(HIDDEN) ;
LINE_COMMENT  : '//' ~[\r\n\u2028\u2029]* -> channel(HIDDEN) ;
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;

AND       : 'and' ;
AS        : 'as' ;
EACH      : 'each' ;
ELSE      : 'else' ;
ERROR     : 'error' ;
FALSE     : 'false' ;
IF        : 'if' ;
IN        : 'in' ;
IS        : 'is' ;
LET       : 'let' ;
META      : 'meta' ;
NOT       : 'not' ;
NULL      : 'null' ;
OR        : 'or' ;
OTHERWISE : 'otherwise' ;
SECTION   : 'section' ;
SHARED    : 'shared' ;
THEN      : 'then' ;
TRUE      : 'true' ;
TRY       : 'try' ;
TYPE      : 'type' ;
HASH_KEYWORD
    : '#binary' | '#date' | '#datetime' | '#datetimezone' | '#duration' | '#infinity' | '#nan'
    | '#sections' | '#shared' | '#table' | '#time'
    ;

QUOTED_IDENTIFIER : '#"' ( ~'"' | '""' )* '"' ;
TEXT_LITERAL      : '"' ( ~'"' | '""' )* '"' ;
NUMBER_LITERAL
    : '0' [xX] [0-9a-fA-F]+
    | [0-9]+ ( '.' [0-9]+ )? EXPONENT?
    | '.' [0-9]+ EXPONENT?
    ;
fragment EXPONENT : [eE] [+-]? [0-9]+ ;

IDENTIFIER : IDENTIFIER_PART ( '.' IDENTIFIER_PART )* ;
fragment IDENTIFIER_PART : [\p{L}\p{Nl}_] [\p{L}\p{Nl}\p{Nd}\p{Pc}\p{Mn}\p{Mc}\p{Cf}]* ;

FAT_ARROW     : '=>' ;
NOT_EQUALS    : '<>' ;
LESS_EQUAL    : '<=' ;
GREATER_EQUAL : '>=' ;
EQUALS        : '=' ;
LESS          : '<' ;
GREATER       : '>' ;
PLUS          : '+' ;
MINUS         : '-' ;
STAR          : '*' ;
SLASH         : '/' ;
AMPERSAND     : '&' ;
ELLIPSIS      : '...' ;
DOTDOT        : '..' ;
COALESCE      : '??' ;
QUESTION      : '?' ;
AT            : '@' ;
BANG          : '!' ;
COMMA         : ',' ;
SEMICOLON     : ';' ;
OPEN_BRACKET  : '[' ;
CLOSE_BRACKET : ']' ;
OPEN_BRACE    : '{' ;
CLOSE_BRACE   : '}' ;
OPEN_PAREN    : '(' ;
CLOSE_PAREN   : ')' ;
