/*
 * Builds a column resource with chainable setters. Some setters write literals (identifiers, sort
 * and side-effect flags, error and truncation handling, length and type name) and others write
 * lineage links. Each one calls setLiteral or setReference and casts the result back to
 * SsisColumn.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosTerms;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisColumn extends KosStatefulResourceGenerator, Resource {
	public default SsisColumn refId(String literal){
		return (SsisColumn) this.setLiteral(SsisKosTerms.refId, literal);
	}

	/**
	 * isSorted and hasSideEffects take Boolean wrappers, while refId and the three disposition and
	 * operation setters take plain strings.
	 */
	public default SsisColumn isSorted(Boolean literal){
		return (SsisColumn) this.setLiteral(SsisKosTerms.isSorted, literal);
	}

	public default SsisColumn hasSideEffects(Boolean literal){
		return (SsisColumn) this.setLiteral(SsisKosTerms.hasSideEffects, literal);
	}

	public default SsisColumn errorRowDisposition(String literal){
		return (SsisColumn) this.setLiteral(SsisKosTerms.errorRowDisposition, literal);
	}

	public default SsisColumn truncationRowDisposition(String literal){
		return (SsisColumn) this.setLiteral(SsisKosTerms.truncationRowDisposition, literal);
	}

	public default SsisColumn errorOrTruncationOperation(String literal){
		return (SsisColumn) this.setLiteral(SsisKosTerms.errorOrTruncationOperation, literal);
	}

	/**
	 * These two setters, and sourcedDataFrom below, write terms from the shared KosTerms
	 * vocabulary instead of SsisKosTerms.
	 */
	public default SsisColumn columnMaximumLength(Integer literal){
		return (SsisColumn) this.setLiteral(KosTerms.columnMaximumLength, literal);
	}

	public default SsisColumn columnTypeName(String literal){
		return (SsisColumn) this.setLiteral(KosTerms.columnTypeName, literal);
	}

	/**
	 * The parameter uses the fully qualified Jena Resource because the simple name Resource in
	 * this file refers to the imported org.garvora.kos.Resource. This overload accepts any Jena
	 * resource as a lineage source.
	 */
	public default SsisColumn sourcedDataFrom(org.apache.jena.rdf.model.Resource reference){
		return (SsisColumn) this.setReference(KosTerms.sourcedDataFrom, reference);
	}

	/**
	 * This overload writes the same sourcedDataFrom term but accepts another SsisColumn, linking
	 * one column to the column it draws from.
	 */
	public default SsisColumn sourcedDataFrom(SsisColumn reference){
		return (SsisColumn) this.setReference(KosTerms.sourcedDataFrom, reference);
	}
}
