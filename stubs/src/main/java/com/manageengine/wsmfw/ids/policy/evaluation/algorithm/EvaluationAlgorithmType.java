/*
 * Stand-in for the policy engine (com.manageengine.wsmfw.ids.policy), which no registry serves:
 * whether evaluation stops at the first matching policy and whether the matched actions run.
 */
package com.manageengine.wsmfw.ids.policy.evaluation.algorithm;

public enum EvaluationAlgorithmType {
    ALL_MATCH_WITHOUT_EXECUTION(false, false),
    FIRST_MATCH_WITH_EXECUTION(true, true),
    ALL_MATCH_WITH_EXECUTION(false, true);

    private final boolean firstMatchOnly;
    private final boolean execute;

    EvaluationAlgorithmType(boolean firstMatchOnly, boolean execute) {
        this.firstMatchOnly = firstMatchOnly;
        this.execute = execute;
    }

    public boolean isFirstMatchOnly() {
        return firstMatchOnly;
    }

    public boolean isExecute() {
        return execute;
    }
}
