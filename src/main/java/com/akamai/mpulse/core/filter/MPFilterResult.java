/*
 * What a filter returns: a matched flag and a view group name. By default the flag is false and
 * the view group is empty, which the manager ignores.
 */
package com.akamai.mpulse.core.filter;

public class MPFilterResult
{
	private String _viewGroup = "";
	private boolean _matched = false;

	public String getViewGroup()
	{
		return _viewGroup;
	}

	public void setViewGroup(String viewGroup)
	{
		this._viewGroup = viewGroup;
	}

	public boolean matched()
	{
		return _matched;
	}

	public void setMatched(boolean matched)
	{
		this._matched = matched;
	}

}
