// Stand-in for the payment SDK's WorkflowInteraction; no member is called.
package io.mpos.shared.workflows;

public interface WorkflowInteraction {
}
