package com.ibm.team.filesystem.rcp.core.internal.compare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The external compare tools the client knows: the predefined tools and the user-configurable custom
 * tool, listed in a fixed order and looked up by their names.
 */
public class ExternalCompareToolManager {

	private static final String CUSTOM_TOOL_NAME = "Custom"; //$NON-NLS-1$

	private static Map<String, IExternalCompareTool> tools;

	public static String getCustomToolName() {
		return CUSTOM_TOOL_NAME;
	}

	/**
	 * Built once, on first use, under the class lock; every later call returns the same
	 * unmodifiable map.
	 */
	private static synchronized Map<String, IExternalCompareTool> tools() {
		if (tools == null) {
			// LinkedHashMap keeps the listed order for the arrays and lists. A second tool with
			// the same name would replace the first one's value but keep its position.
			Map<String, IExternalCompareTool> map = new LinkedHashMap<String, IExternalCompareTool>();
			for (IExternalCompareTool tool : new IExternalCompareTool[] { new CompareToolBeyondCompare(), new CompareToolKDiff3(),
					new CompareToolP4Merge(), new CompareToolWinMerge(), new CompareToolCustom() }) {
				map.put(tool.getName(), tool);
			}
			// Callers of getExternalCompareToolsMap get this map itself and cannot change it.
			tools = Collections.unmodifiableMap(map);
		}
		return tools;
	}

	public static IExternalCompareTool getCustomTool() {
		return tools().get(CUSTOM_TOOL_NAME);
	}

	/** The tool of that name, or null when no tool has it. */
	public static IExternalCompareTool getToolByName(String name) {
		return tools().get(name);
	}

	public static IExternalCompareTool[] getExternalCompareToolsArray() {
		return tools().values().toArray(new IExternalCompareTool[tools().size()]);
	}

	public static List<IExternalCompareTool> getExternalCompareToolsArrayList() {
		// A new list on each call, which the caller may change.
		return new ArrayList<IExternalCompareTool>(tools().values());
	}

	public static Map<String, IExternalCompareTool> getExternalCompareToolsMap() {
		return tools();
	}
}
