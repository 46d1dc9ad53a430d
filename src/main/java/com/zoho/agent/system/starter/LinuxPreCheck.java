/*
 * Non-Windows startup pre-check: both overrides return false, so neither one triggers a restart.
 */
package com.zoho.agent.system.starter;

class LinuxPreCheck extends StarterPreCheck
{
    @Override
    boolean moveConfFiles() {
        return false;
    }

    @Override
    boolean updateHeapSize() {
        return false;
    }
}
