/*
 * Lets a data-flow component reference its columns: hasColumn writes the shared KosTerms hasColumn
 * term.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosTerms;
import org.garvora.kos.Resource;

public interface SsisDataFlowComponent extends KosStatefulResourceGenerator, Resource {
	public default SsisDataFlowComponent hasColumn(SsisColumn reference){
		return (SsisDataFlowComponent) this.setReference(KosTerms.hasColumn, reference);
	}
}
