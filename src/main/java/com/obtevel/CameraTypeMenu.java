package com.obtevel;

/**
 * The camera models an add-camera screen is started for (extra "CameraType").
 */
public class CameraTypeMenu {
	public enum CameraType {
		model_0,
		model_1
	}
}
