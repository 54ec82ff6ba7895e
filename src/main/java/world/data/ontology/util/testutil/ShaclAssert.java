/*
 * Provides a fluent test assertion: assertThat wraps a data model, and isValidAgainstShapes parses
 * a shapes model and validates the wrapped data graph against it.
 */
package world.data.ontology.util.testutil;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.shacl.ShaclValidator;
import org.apache.jena.shacl.Shapes;
import org.apache.jena.shacl.ValidationReport;
import org.apache.jena.shacl.lib.ShLib;
import org.junit.jupiter.api.Assertions;

import java.io.ByteArrayOutputStream;

/**
 * Asserts that a data model conforms to SHACL shapes; a failure carries the validation report.
 */
public class ShaclAssert {

    private final Model data;

    private ShaclAssert(Model data) {
        this.data = data;
    }

    public static ShaclAssert assertThat(Model data) {
        return new ShaclAssert(data);
    }

    public void isValidAgainstShapes(Model shapes) {
        // The shapes are parsed again from the graph on every call, so changes made to the shapes
        // model between calls are picked up.
        ValidationReport report = ShaclValidator.get().validate(Shapes.parse(shapes.getGraph()), data.getGraph());
        if (!report.conforms()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The report is printed into a byte buffer and joined into the failure message through
            // toString, which decodes it with the platform charset.
            ShLib.printReport(out, report);
            Assertions.fail("Data does not conform to the shapes:\n" + out);
        }
    }
}
