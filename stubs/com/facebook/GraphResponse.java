// Stand-in for the Facebook SDK's Graph response, passed to ApplicationSettingsActivity's request callbacks.
package com.facebook;

public class GraphResponse {

	GraphResponse() {
	}
}
