package com.ibm.team.projectmove.internal.projectmove;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ProjectMoveEndPoint</b></em>'.
 * @generated
 */
public final class ProjectMoveEndPoint extends AbstractEnumerator {
	/**
	 * The '<em><b>SOURCE_REPO</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SOURCE_REPO = 0;

	/**
	 * The '<em><b>TARGET_REPO</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int TARGET_REPO = 1;

	/**
	 * The '<em><b>SOURCE_REPO</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveEndPoint SOURCE_REPO_LITERAL = new ProjectMoveEndPoint(SOURCE_REPO, "SOURCE_REPO", "SOURCE_REPO");

	/**
	 * The '<em><b>TARGET_REPO</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveEndPoint TARGET_REPO_LITERAL = new ProjectMoveEndPoint(TARGET_REPO, "TARGET_REPO", "TARGET_REPO");

	/**
	 * An array of all the '<em><b>ProjectMoveEndPoint</b></em>' enumerators.
	 * @generated
	 */
	private static final ProjectMoveEndPoint[] VALUES_ARRAY =
		new ProjectMoveEndPoint[] {
			SOURCE_REPO_LITERAL,
			TARGET_REPO_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ProjectMoveEndPoint</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ProjectMoveEndPoint</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ProjectMoveEndPoint get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProjectMoveEndPoint result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ProjectMoveEndPoint</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ProjectMoveEndPoint getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProjectMoveEndPoint result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ProjectMoveEndPoint</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ProjectMoveEndPoint get(int value) {
		switch (value) {
			case SOURCE_REPO: return SOURCE_REPO_LITERAL;
			case TARGET_REPO: return TARGET_REPO_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ProjectMoveEndPoint(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ProjectMoveEndPoint
