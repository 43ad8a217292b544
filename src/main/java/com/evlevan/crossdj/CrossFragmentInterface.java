package com.evlevan.crossdj;

import androidx.appcompat.app.ActionBar;

public interface CrossFragmentInterface {
	void generateTitleAndSubtitle(ActionBar actionBar);

	/**
	 * Performs navigation on the list depending on the given parameter.
	 * @param navVal the integer used to navigate in the list contained in the fragment
	 */
	void performNavigation(int navVal);

	void performSelection(int selectedItem);

	void performLoadInDeck(int indexToLoad);

	boolean performBackOperation();

	int getFirstVisibleIndex();

}
