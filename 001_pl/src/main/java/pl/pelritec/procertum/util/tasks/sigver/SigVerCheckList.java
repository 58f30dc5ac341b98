/*
 * Status check list keyed by SigVerTask values; it adds no members.
 */
package pl.pelritec.procertum.util.tasks.sigver;

import pl.pelritec.procertum.util.tasks.StatusCheckList;

public class SigVerCheckList extends StatusCheckList<SigVerTask> {
}
