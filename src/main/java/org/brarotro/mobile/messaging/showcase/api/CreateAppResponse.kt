/*
 * Carries the name and application code that createApp returns after the server creates an
 * application.
 */
package org.brarotro.mobile.messaging.showcase.api

data class CreateAppResponse(
        val name: String,
        val appCode: String)
