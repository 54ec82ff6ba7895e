/*
 * Builds a package resource with chainable setters for its format version and version parts,
 * version comments and identifier, entry-point flag, and links to parameters, connection managers
 * and top-level control-flow executables. Each setter calls setLiteral or setReference and casts
 * the result to SsisPackage.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisPackage extends KosStatefulResourceGenerator, Resource {
	public default SsisPackage packageFormatVersion(Integer literal){
		return (SsisPackage) this.setLiteral(SsisKosTerms.packageFormatVersion, literal);
	}

	/**
	 * The major, minor and build numbers are stored as three separate Integer literals under their
	 * own terms, not as a single combined string.
	 */
	public default SsisPackage versionMajor(Integer literal){
		return (SsisPackage) this.setLiteral(SsisKosTerms.versionMajor, literal);
	}

	public default SsisPackage versionMinor(Integer literal){
		return (SsisPackage) this.setLiteral(SsisKosTerms.versionMinor, literal);
	}

	public default SsisPackage versionBuild(Integer literal){
		return (SsisPackage) this.setLiteral(SsisKosTerms.versionBuild, literal);
	}

	public default SsisPackage versionComments(String literal){
		return (SsisPackage) this.setLiteral(SsisKosTerms.versionComments, literal);
	}

	/**
	 * versionGuid is kept as a plain string literal; it is not parsed or checked here.
	 */
	public default SsisPackage versionGuid(String literal){
		return (SsisPackage) this.setLiteral(SsisKosTerms.versionGuid, literal);
	}

	/**
	 * entryPoint is a Boolean flag on the package itself.
	 */
	public default SsisPackage entryPoint(Boolean literal){
		return (SsisPackage) this.setLiteral(SsisKosTerms.entryPoint, literal);
	}

	public default SsisPackage hasParameter(SsisParameter reference){
		return (SsisPackage) this.setReference(SsisKosTerms.hasParameter, reference);
	}

	public default SsisPackage connectsTo(SsisConnectionManager reference){
		return (SsisPackage) this.setReference(SsisKosTerms.connectsTo, reference);
	}

	/**
	 * Only control-flow executables can be attached directly to a package; data-flow executables
	 * are reached through them.
	 */
	public default SsisPackage containsControlFlowExecutable(SsisControlFlowExecutable reference){
		return (SsisPackage) this.setReference(SsisKosTerms.containsControlFlowExecutable, reference);
	}
}
