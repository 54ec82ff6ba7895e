package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Vocabulary constants for the kos-oracle namespace.
 */
public class OracleKosTerms
{
  /**
   * The namespace of this ontology.
   */
  public static final String NS = "https://open-kos.org/ext/kos-oracle/";

  /**
   * Map holding the canonical namespace abbreviations.
   */
  public static final Map<String, String> CANONICAL_NS_MAP =
                          ImmutableMap.<String, String>builder()
                              .put("rdf"        , "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
                              .put("xsd"        , "http://www.w3.org/2001/XMLSchema#")
                              .put("rdfs"       , "http://www.w3.org/2000/01/rdf-schema#")
                              .put("kos"        , "https://open-kos.org/schema/")
                              .put("kos-oracle" , NS)
                              .build();

  // vocabulary

  /**
   * a function of an Oracle database, standalone or declared in a package
   * <p/>
   */
  public static final Resource OracleDatabaseFunction = ResourceFactory.createResource(NS + "OracleDatabaseFunction");

  /**
   * a stored procedure of an Oracle database, standalone or declared in a package
   * <p/>
   */
  public static final Resource OracleDatabaseStoredProcedure = ResourceFactory.createResource(NS + "OracleDatabaseStoredProcedure");

  /**
   * an Oracle PL/SQL package (its specification)
   * <p/>
   */
  public static final Resource OraclePackage = ResourceFactory.createResource(NS + "OraclePackage");

  /**
   * the body of an Oracle PL/SQL package
   * <p/>
   */
  public static final Resource OraclePackageBody = ResourceFactory.createResource(NS + "OraclePackageBody");

  /**
   * a function declared in the package
   * <p/>
   */
  public static final Property containsFunction = ResourceFactory.createProperty(NS + "containsFunction");

  /**
   * a stored procedure declared in the package
   * <p/>
   */
  public static final Property containsStoredProcedure = ResourceFactory.createProperty(NS + "containsStoredProcedure");

  /**
   * a package of the schema
   * <p/>
   */
  public static final Property hasPackage = ResourceFactory.createProperty(NS + "hasPackage");

  /**
   * the package body that implements the package
   * <p/>
   */
  public static final Property isImplementedBy = ResourceFactory.createProperty(NS + "isImplementedBy");

  /**
   * the source text of the package body
   * <p/>
   */
  public static final Property packageBodyDefinition = ResourceFactory.createProperty(NS + "packageBodyDefinition");

  /**
   * the source text of the package specification
   * <p/>
   */
  public static final Property packageSpecification = ResourceFactory.createProperty(NS + "packageSpecification");
}
