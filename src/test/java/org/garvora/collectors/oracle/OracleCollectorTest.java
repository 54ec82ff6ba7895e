/*
 * Drives the catalog-oracle command end to end through DwccKosCli against database FREEPDB1 served
 * by stubs.oracle, then loads the Turtle file it writes and checks tables, views, materialized
 * views, synonyms, packages and routines with their lineage. run builds the command line and
 * writes into the per-test temporary directory, and catalog reads the result back, so catalog is
 * only meaningful after a successful run. One test calls extractRoutinesFromPackageBody directly
 * to check how a package body is split. Another compares the catalogs produced under two users
 * with different view privileges.
 */
package org.garvora.collectors.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosTerms;
import org.garvora.OracleKosTerms;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.data.catalog.cli.kos.DwccKosCli;

/** Runs catalog-oracle against the Oracle stand-in (stubs.oracle), database FREEPDB1 of stubs/oracle/freepdb1.sql. */
class OracleCollectorTest {

    @TempDir
    Path out;

    /**
     * Returns the exit code, 0 on success; the fixed options name catalog demo, host localhost and
     * database FREEPDB1, and extra options such as -S schemas or --dry-run go after the
     * credentials.
     */
    int run(String user, String password, String... options) {
        return DwccKosCli.execute(Stream.concat(Stream.of("catalog-oracle", "-n", "demo", "-o", out.toString(),
                "-s", "localhost", "-d", "FREEPDB1", "-u", user, "-P", password), Stream.of(options)).toArray(String[]::new));
    }

    /**
     * The file name combines Oracle with the catalog name demo given by -n in run.
     */
    Model catalog() {
        return RDFDataMgr.loadModel(out.resolve("Oracle.demo.dwec.ttl").toString());
    }

    /**
     * Accepts a match on either localId or title, so one lookup works whichever of the two an
     * object carries; next() throws if nothing matches.
     */
    static Resource one(Model catalog, Resource type, String name) {
        return catalog.listResourcesWithProperty(RDF.type, type)
                .filterKeep(r -> r.hasLiteral(KosTerms.localId, name) || r.hasLiteral(KosTerms.title, name)).next();
    }

    static Resource column(Resource table, String name) {
        return table.listProperties(KosTerms.hasColumn).mapWith(s -> s.getResource())
                .filterKeep(r -> r.hasLiteral(KosTerms.localId, name)).next();
    }

    @Test
    void catalogsTablesViewsRoutinesPackagesAndSynonymsWithLineage() throws Exception {
        // A dry run still exits 0 but must write no catalog file.
        assertEquals(0, run("hr", "hr", "-S", "HR", "--dry-run"));
        assertFalse(Files.exists(out.resolve("Oracle.demo.dwec.ttl")));

        // -S can be repeated; REPORTING is needed because several checks below involve its objects
        // that depend on HR's.
        assertEquals(0, run("hr", "hr", "-S", "HR", "-S", "REPORTING"));
        Model catalog = catalog();
        Resource employees = one(catalog, KosTerms.DatabaseTable, "EMPLOYEES");
        Resource departments = one(catalog, KosTerms.DatabaseTable, "DEPARTMENTS");
        assertTrue(employees.hasProperty(KosTerms.description, "People employed by the company"));
        assertTrue(column(employees, "SALARY").hasProperty(KosTerms.description, "Monthly salary in euros"));
        assertTrue(employees.hasProperty(KosTerms.hasForeignKey));
        Resource view = one(catalog, KosTerms.DatabaseView, "EMP_DETAILS_VIEW");
        assertTrue(column(view, "DEPARTMENT_NAME").hasProperty(KosTerms.selectsDataFrom, column(departments, "DEPARTMENT_NAME")));
        Resource mview = one(catalog, KosTerms.DatabaseMaterializedView, "DEPT_SALARIES");
        assertTrue(column(mview, "TOTAL_SALARY").hasProperty(KosTerms.calculatesValueFrom, column(employees, "SALARY")));
        assertTrue(employees.hasProperty(KosTerms.hasSynonym, one(catalog, KosTerms.DatabaseSynonym, "STAFF")));

        Resource pkg = one(catalog, OracleKosTerms.OraclePackage, "EMP_PKG");
        // Specification and body are kept apart: the package holds its spec text, and the body is
        // a separate resource reached through isImplementedBy.
        assertTrue(pkg.getProperty(OracleKosTerms.packageSpecification).getString().startsWith("PACKAGE emp_pkg AS"));
        assertTrue(pkg.getPropertyResourceValue(OracleKosTerms.isImplementedBy).hasProperty(OracleKosTerms.packageBodyDefinition));
        Resource raiseSalary = one(catalog, OracleKosTerms.OracleDatabaseStoredProcedure, "RAISE_SALARY");
        assertTrue(pkg.hasProperty(OracleKosTerms.containsStoredProcedure, raiseSalary));
        assertTrue(raiseSalary.getProperty(KosTerms.procedureDefinition).getString().endsWith("END raise_salary;"));
        Resource deptTotal = one(catalog, OracleKosTerms.OracleDatabaseFunction, "DEPT_TOTAL");
        assertTrue(deptTotal.hasProperty(KosTerms.sourcedDataFrom, column(employees, "SALARY")));
        assertTrue(pkg.hasProperty(OracleKosTerms.containsFunction, deptTotal));
        Resource getDeptName = one(catalog, OracleKosTerms.OracleDatabaseFunction, "GET_DEPT_NAME");
        assertTrue(getDeptName.hasProperty(KosTerms.sourcedDataFrom, departments));
        // a dependency of another owner's object on HR's function starts at that object (REPORTING's view), not at HR
        assertTrue(one(catalog, KosTerms.DatabaseView, "DEPT_DIRECTORY").hasProperty(KosTerms.sourcedDataFrom, getDeptName));
        // a synonym for another owner's table resolves to that table's columns
        assertTrue(one(catalog, OracleKosTerms.OracleDatabaseFunction, "TOP_SALARY").hasProperty(KosTerms.sourcedDataFrom, column(employees, "SALARY")));
    }

    @Test
    void packageBodyIsSplitIntoItsRoutines() {
        // The sample covers the splitter's hard cases: END; inside a block comment that must not
        // close a routine, a nested END IF;, an overload of net closed by a bare END;, and a
        // parameter declared IN OUT NOCOPY.
        List<OracleCollector.DatabaseRoutine> routines = new OracleCollector().extractRoutinesFromPackageBody("""
                PACKAGE BODY pay AS
                  /* a comment with END; in it */
                  FUNCTION net(p_gross IN NUMBER) RETURN NUMBER IS
                  BEGIN
                    IF p_gross > 0 THEN
                      RETURN p_gross * 0.8;
                    END IF;
                    RETURN 0;
                  END net;
                  FUNCTION net(p_gross IN NUMBER, p_rate IN NUMBER) RETURN NUMBER IS
                  BEGIN
                    RETURN p_gross * (1 - p_rate);
                  END;
                  PROCEDURE book(p_id IN OUT NOCOPY NUMBER) IS
                  BEGIN
                    UPDATE ledger SET booked = 1 WHERE id = p_id;
                  END book;
                END pay;
                """);
        // Type and name come out upper-cased, and both overloads of net are kept as separate
        // entries in source order.
        assertEquals(List.of("FUNCTION NET", "FUNCTION NET", "PROCEDURE BOOK"),
                routines.stream().map(r -> r.getType() + " " + r.getName()).toList());
        // The definition runs to the routine's own END net;, with the inner END IF; kept inside it
        // and the source's indentation preserved.
        assertTrue(routines.get(0).getDefinition().endsWith("END IF;\n    RETURN 0;\n  END net;"));
        // Parameters are upper-cased and split at the comma, each keeping its mode and type.
        assertEquals(List.of("P_GROSS IN NUMBER", "P_RATE IN NUMBER"), routines.get(1).getParameters());
        assertEquals("NUMBER", routines.get(1).getReturnType());
        // A procedure has no RETURN clause, so its return type is null.
        assertNull(routines.get(2).getReturnType());
    }

    @Test
    void aUserWithoutTheDbaViewsGetsTheSameCatalogFromTheAllViews() {
        // SYSTEM may read the DBA_* views, HR only the ALL_* ones; only the column sizes come from elsewhere (the
        // driver's metadata instead of DBA_TAB_COLUMNS)
        assertEquals(0, run("system", "manager", "-S", "HR", "-S", "REPORTING"));
        // Both runs write to the same directory, so the facts from the first are taken before the
        // second run overwrites the file.
        Set<String> asSystem = facts(catalog());
        assertEquals(0, run("hr", "hr", "-S", "HR", "-S", "REPORTING"));
        assertEquals(asSystem, facts(catalog()));
    }

    /**
     * Reduces a model to comparable strings: statements touching blank nodes are dropped because
     * Jena assigns fresh blank-node labels on each load, and columnSize is dropped because the two
     * users get it from different sources.
     */
    static Set<String> facts(Model catalog) {
        return catalog.listStatements().filterDrop(s -> s.getSubject().isAnon() || s.getObject().isAnon()
                || s.getPredicate().equals(KosTerms.columnSize)).mapWith(s -> s.asTriple().toString()).toSet();
    }
}
