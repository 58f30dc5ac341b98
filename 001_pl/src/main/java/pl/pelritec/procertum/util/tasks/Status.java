/*
 * The three states a task on a status check list can be in.
 */
package pl.pelritec.procertum.util.tasks;

public enum Status { TODO, FAILED, SUCCEEDED  }
