// Stand-in for the Unity engine's IUnityPlayerLifecycleEvents: the two calls the player makes to
// its activity. The engine itself is not part of this project.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
	void onUnityPlayerUnloaded();

	void onUnityPlayerQuitted();
}
