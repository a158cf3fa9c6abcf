package com.ixroria.xuexue.fragment.settings;

import com.ixroria.xuexue.R;

/**
 * Shows the operating company from an asset file, chosen by the stored app language, as
 * AppInstructionFragment shows the app introduction.
 */
public class CompanyFragment extends AppInstructionFragment {

	/**
	 * The system re-creates the page through this form; both set the same layout and asset.
	 */
	public CompanyFragment() {
		layoutId = R.layout.company_fragment;
		asset = "company";
	}

	public CompanyFragment(OthersFragment othersFragment) {
		super(othersFragment);
		layoutId = R.layout.company_fragment;
		asset = "company";
	}
}
