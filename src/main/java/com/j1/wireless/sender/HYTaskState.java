/*
 * Lifecycle of a receive task: running, cancelled or finished.
 */
package com.j1.wireless.sender;

public enum HYTaskState {
	TaskStateRuning, TaskStateCancel, TaskStateFinish
}
