/*
 * Syntactic grammar of the Power Query formula language (M), written from Microsoft's published
 * "Power Query M language specification" (consolidated syntactic grammar); rule names follow the
 * specification with '-' written as '_'. Binary operators are flattened per precedence level, and
 * a primary expression with its invocations, item and field accesses is one base_expression.
 */
parser grammar PowerQueryParser;

options { tokenVocab = PowerQueryLexer; }

// Syntax errors are not printed; the visitors report them (error nodes) through the collector log.
@members {
    { removeErrorListeners(); }
}

// Section documents
section
    : SECTION section_name SEMICOLON section_member*
    ;
section_name
    : identifier
    ;
section_member
    : SHARED? section_member_name EQUALS expression SEMICOLON
    ;
section_member_name
    : identifier
    ;

// Expressions
expression
    : let_expression
    | each_expression
    | function_expression
    | if_expression
    | error_raising_expression
    | error_handling_expression
    | logical_or_expression
    ;
let_expression
    : LET field_list IN expression
    ;
each_expression
    : EACH expression
    ;
function_expression
    : OPEN_PAREN parameter_list? CLOSE_PAREN (AS primary_type)? FAT_ARROW expression
    ;
parameter_list
    : parameter (COMMA parameter)*
    ;
parameter
    : identifier? identifier (AS primary_type)?
    ;
if_expression
    : IF expression THEN expression ELSE expression
    ;
error_raising_expression
    : ERROR expression
    ;
error_handling_expression
    : TRY expression (OTHERWISE expression)?
    ;

// Operators, lowest precedence first
logical_or_expression
    : logical_and_expression ((OR | COALESCE) logical_and_expression)*
    ;
logical_and_expression
    : is_expression (AND is_expression)*
    ;
is_expression
    : as_expression (IS primary_type)*
    ;
as_expression
    : equality_expression (AS primary_type)*
    ;
equality_expression
    : relational_expression ((EQUALS | NOT_EQUALS) relational_expression)*
    ;
relational_expression
    : additive_expression ((LESS | GREATER | LESS_EQUAL | GREATER_EQUAL) additive_expression)*
    ;
additive_expression
    : multiplicative_expression ((PLUS | MINUS | AMPERSAND) multiplicative_expression)*
    ;
multiplicative_expression
    : metadata_expression ((STAR | SLASH) metadata_expression)*
    ;
metadata_expression
    : unary_expression (META unary_expression)?
    ;
unary_expression
    : type_expression
    | (PLUS | MINUS | NOT) unary_expression
    ;
type_expression
    : base_expression
    | TYPE primary_type
    ;

// Primary expressions with their invocations, item accesses and field accesses
base_expression
    : primary_expression (invocation | item_access | field_access)*
    ;
invocation
    : OPEN_PAREN argument_list? CLOSE_PAREN
    ;
argument_list
    : expression (COMMA expression)*
    ;
item_access
    : OPEN_BRACE expression CLOSE_BRACE QUESTION?
    ;
field_access
    : field_selector
    | projection
    ;
primary_expression
    : literal_expression
    | list_expression
    | record_expression
    | identifier_expression
    | parenthesized_expression
    | field_selector
    | projection
    | ELLIPSIS
    ;
literal_expression
    : NUMBER_LITERAL
    | TEXT_LITERAL
    | NULL
    | TRUE
    | FALSE
    ;
identifier_expression
    : AT? identifier (BANG identifier)?
    ;
parenthesized_expression
    : OPEN_PAREN expression CLOSE_PAREN
    ;
list_expression
    : OPEN_BRACE (item (COMMA item)*)? CLOSE_BRACE
    ;
item
    : expression (DOTDOT expression)?
    ;
record_expression
    : OPEN_BRACKET field_list? CLOSE_BRACKET
    ;
field_list
    : field (COMMA field)*
    ;
field
    : field_name EQUALS expression
    ;
field_name
    : generalized_identifier
    ;
field_selector
    : OPEN_BRACKET generalized_identifier CLOSE_BRACKET QUESTION?
    ;
projection
    : OPEN_BRACKET field_selector (COMMA field_selector)* CLOSE_BRACKET QUESTION?
    ;

// Types
primary_type
    : identifier primary_type?
    | record_type
    | list_type
    | parenthesized_expression
    ;
record_type
    : OPEN_BRACKET (field_specification (COMMA field_specification)* (COMMA ELLIPSIS)? | ELLIPSIS)? CLOSE_BRACKET
    ;
field_specification
    : identifier? field_name (EQUALS primary_type)?
    ;
list_type
    : OPEN_BRACE primary_type CLOSE_BRACE
    ;

// Identifiers; a generalized identifier may hold several words and keywords ([Order Date])
identifier
    : IDENTIFIER
    | QUOTED_IDENTIFIER
    | HASH_KEYWORD
    ;
generalized_identifier
    : (IDENTIFIER | QUOTED_IDENTIFIER | NUMBER_LITERAL | keyword)+
    ;
keyword
    : AND | AS | EACH | ELSE | ERROR | FALSE | IF | IN | IS | LET | META | NOT | NULL | OR | OTHERWISE
    | SECTION | SHARED | THEN | TRUE | TRY | TYPE
    ;
