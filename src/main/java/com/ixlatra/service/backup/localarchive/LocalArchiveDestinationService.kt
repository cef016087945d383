/*
 * Empty interface that names the local archive destination service type.
 */
package com.ixlatra.service.backup.localarchive

interface LocalArchiveDestinationService
