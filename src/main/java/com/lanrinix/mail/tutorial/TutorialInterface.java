/*
 * Callback the host activity implements so the final tutorial page can end the tutorial.
 */
package com.lanrinix.mail.tutorial;

public interface TutorialInterface {
	void finishTutorial();

}
