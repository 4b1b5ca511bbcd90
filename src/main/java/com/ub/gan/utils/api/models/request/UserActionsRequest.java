package com.ub.gan.utils.api.models.request;

import java.util.ArrayList;
import java.util.List;

/**
 * User actions to log on the server, each a readable line such as "RS_ID_MODE ECO".
 */
public class UserActionsRequest {

	private List<String> actions = new ArrayList<>();

	public List<String> getActions() {
		return actions;
	}
}
