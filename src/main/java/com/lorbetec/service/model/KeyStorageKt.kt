/*
 * Name of the storage property that holds the serialized login key.
 */
package com.lorbetec.service.model

const val LOGIN_KEY_NAME = "018f8300-3ef5-7e5f-955b-853b9e5ecaf8"
