/*
 * Game flow and pause states; LevelControl.endLevel and winLevel both switch to LEVELCOMPLETE.
 */
package org.calretra.gunship;

public enum GameState {
	NOTPAUSED,
	PRESSEDPAUSEBUTTON,
	LEVELCOMPLETE,
	LEVELINTRO,
	TUTORIAL
}
