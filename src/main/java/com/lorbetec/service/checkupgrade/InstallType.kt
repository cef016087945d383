/*
 * Where the agent is installed; the upgrade request sends SYSTEM for a root install and USER
 * otherwise.
 */
package com.lorbetec.service.checkupgrade

enum class InstallType { SYSTEM, USER }
