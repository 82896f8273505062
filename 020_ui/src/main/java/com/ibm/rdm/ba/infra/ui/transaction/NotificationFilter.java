package com.ibm.rdm.ba.infra.ui.transaction;

import org.eclipse.emf.common.notify.Notification;

/**
 * A test of EMF notifications, built from notifier, event type and feature tests that can be
 * combined with {@link #and(NotificationFilter)}, {@link #or(NotificationFilter)} and
 * {@link #negated()}.
 */
public abstract class NotificationFilter {

	/** A filter that matches every notification. */
	public static final NotificationFilter ANY = new NotificationFilter() {
		public boolean matches(Notification notification) {
			return true;
		}
	};

	/** A filter that matches no notification. */
	public static final NotificationFilter NOT_TOUCH = new NotificationFilter() {
		public boolean matches(Notification notification) {
			return !notification.isTouch();
		}
	};

	/**
	 * Whether the notification passes this filter.
	 */
	public abstract boolean matches(Notification notification);

	/**
	 * A filter matching notifications sent by the given notifier.
	 */
	public static NotificationFilter createNotifierFilter(final Object notifier) {
		return new NotificationFilter() {
			public boolean matches(Notification notification) {
				// Compared by identity, not equals.
				return notification.getNotifier() == notifier;
			}
		};
	}

	/**
	 * A filter matching notifications of the given event type ({@link Notification#ADD} ...).
	 */
	public static NotificationFilter createEventTypeFilter(final int eventType) {
		return new NotificationFilter() {
			public boolean matches(Notification notification) {
				// Exact match only; for example SET does not match an UNSET notification.
				return notification.getEventType() == eventType;
			}
		};
	}

	/**
	 * A filter matching notifications of the given feature id, as the given class numbers its
	 * features (for example {@code ResourceSet.class} and
	 * {@code ResourceSet.RESOURCE_SET__RESOURCES}).
	 */
	public static NotificationFilter createFeatureFilter(final Class<?> ownerClass, final int featureId) {
		return new NotificationFilter() {
			public boolean matches(Notification notification) {
				Object notifier = notification.getNotifier();
				// Feature ids are numbered per class, so the id is compared only for notifiers of
				// the given class. Notifiers of other classes never match.
				return ownerClass.isInstance(notifier) && notification.getFeatureID(ownerClass) == featureId;
			}
		};
	}

	/**
	 * A filter matching notifications of the given feature.
	 */
	public static NotificationFilter createFeatureFilter(final Object feature) {
		return new NotificationFilter() {
			public boolean matches(Notification notification) {
				// Compared by identity. A null feature matches notifications that carry no
				// feature.
				return notification.getFeature() == feature;
			}
		};
	}

	/**
	 * A filter matching what both this filter and the other match.
	 */
	public NotificationFilter and(final NotificationFilter other) {
		// The filters are held, not copied, so a combined filter asks them again on every match
		// call.
		final NotificationFilter self = this;
		return new NotificationFilter() {
			public boolean matches(Notification notification) {
				// The other filter is asked only when this one matches.
				return self.matches(notification) && other.matches(notification);
			}
		};
	}

	/**
	 * A filter matching what this filter or the other matches.
	 */
	public NotificationFilter or(final NotificationFilter other) {
		final NotificationFilter self = this;
		return new NotificationFilter() {
			public boolean matches(Notification notification) {
				// The other filter is asked only when this one does not match.
				return self.matches(notification) || other.matches(notification);
			}
		};
	}

	/**
	 * A filter matching what this filter does not match.
	 */
	public NotificationFilter negated() {
		final NotificationFilter self = this;
		return new NotificationFilter() {
			public boolean matches(Notification notification) {
				return !self.matches(notification);
			}
		};
	}
}
