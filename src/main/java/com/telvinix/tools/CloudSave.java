package com.telvinix.tools;

import java.util.Map;

/**
 * A wrapper that saves and loads the game's registered files in the cloud.
 */
public interface CloudSave {
	void cloudLoad();

	void cloudSave();

	void initCloudSaves(Map<String, String> savesMap);
}
