/*
 * Records execution statistics on top of the SsisProcess setters. Memory figures are Long
 * literals, and cpuCount and executionCount are Integers. The inherited SsisProcess setters return
 * SsisProcess, so in a chain the SsisExecution setters must come first, or the result must be cast
 * back.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisExecution extends KosStatefulResourceGenerator, SsisProcess, Resource {
	/**
	 * The four memory setters use Long, so values beyond the Integer range are accepted.
	 */
	public default SsisExecution totalPhysicalMemory(Long literal){
		return (SsisExecution) this.setLiteral(SsisKosTerms.totalPhysicalMemory, literal);
	}

	public default SsisExecution availablePhysicalMemory(Long literal){
		return (SsisExecution) this.setLiteral(SsisKosTerms.availablePhysicalMemory, literal);
	}

	public default SsisExecution totalPageMemory(Long literal){
		return (SsisExecution) this.setLiteral(SsisKosTerms.totalPageMemory, literal);
	}

	public default SsisExecution availablePageMemory(Long literal){
		return (SsisExecution) this.setLiteral(SsisKosTerms.availablePageMemory, literal);
	}

	public default SsisExecution cpuCount(Integer literal){
		return (SsisExecution) this.setLiteral(SsisKosTerms.cpuCount, literal);
	}

	public default SsisExecution executionCount(Integer literal){
		return (SsisExecution) this.setLiteral(SsisKosTerms.executionCount, literal);
	}
}
