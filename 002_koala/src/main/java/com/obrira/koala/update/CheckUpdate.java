package com.obrira.koala.update;

import com.obrira.koala.view.VersionDeal;

/**
 * Runs the update check as the installed client's updater does, from appUpdate.jar beside
 * update.xml: prints OK (no newer version), Yes (the newer koala.jar is being downloaded; the JVM
 * ends once it is in place and update.xml holds its version), kocla (the client is running) or No.
 */
public class CheckUpdate {

	public static void main(String[] args) {
		System.out.println(VersionDeal.getNewVersion());
	}
}
