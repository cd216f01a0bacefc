/*
 * Pairs a filter with its name. The manager uses the name to replace entries and to label log
 * lines. The no-argument constructor leaves both null.
 */
package com.akamai.mpulse.core.filter;

public class MPulseFilterInstance
{
	private MPFilter _filter = null;
	private String _name = null;

	public MPulseFilterInstance()
	{
	}

	public MPulseFilterInstance(String name, MPFilter filter)
	{
		this._name = name;
		this._filter = filter;
	}

	public MPFilter getFilter()
	{
		return _filter;
	}

	public String getName()
	{
		return _name;
	}
	
}
