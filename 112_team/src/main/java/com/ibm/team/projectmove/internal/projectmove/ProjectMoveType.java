package com.ibm.team.projectmove.internal.projectmove;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ProjectMoveType</b></em>'.
 * @generated
 */
public final class ProjectMoveType extends AbstractEnumerator {
	/**
	 * The '<em><b>ANALYZE_ONLY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ANALYZE_ONLY = 0;

	/**
	 * The '<em><b>MOVE_PROJECTS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int MOVE_PROJECTS = 1;

	/**
	 * The '<em><b>ANALYZE_ONLY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveType ANALYZE_ONLY_LITERAL = new ProjectMoveType(ANALYZE_ONLY, "ANALYZE_ONLY", "ANALYZE_ONLY");

	/**
	 * The '<em><b>MOVE_PROJECTS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveType MOVE_PROJECTS_LITERAL = new ProjectMoveType(MOVE_PROJECTS, "MOVE_PROJECTS", "MOVE_PROJECTS");

	/**
	 * An array of all the '<em><b>ProjectMoveType</b></em>' enumerators.
	 * @generated
	 */
	private static final ProjectMoveType[] VALUES_ARRAY =
		new ProjectMoveType[] {
			ANALYZE_ONLY_LITERAL,
			MOVE_PROJECTS_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ProjectMoveType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ProjectMoveType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ProjectMoveType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProjectMoveType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ProjectMoveType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ProjectMoveType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProjectMoveType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ProjectMoveType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ProjectMoveType get(int value) {
		switch (value) {
			case ANALYZE_ONLY: return ANALYZE_ONLY_LITERAL;
			case MOVE_PROJECTS: return MOVE_PROJECTS_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ProjectMoveType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ProjectMoveType
