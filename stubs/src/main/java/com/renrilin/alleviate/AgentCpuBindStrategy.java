// Stand-in for the vendor's process library, written from its callers: which processors the agent may run on.
package com.renrilin.alleviate;

public enum AgentCpuBindStrategy {
    ALL_PROCESSORS
}
