package com.nortetix.swing;

import com.nortetix.swing.editors.PropertyEditorUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

/**
 * A property inspector for beans, laid out with the two column table layout.
 * <p>
 * For each property in the Bean (all of its PropertyDescriptors) the inspector will attempt to add
 * two components, a label and an editing component. The label will be the name of the property,
 * based on the PropertyDescriptor. Labels can be customized (labelForName()).
 * <p>
 * The editing components are determined either by the Custom Property Editor (supplied using
 * createCustomPropertyEditor()), the Property Editor as specified in the property descriptor or
 * using the PropertyEditorManager. If there is no property editor, the value is shown in a JLabel.
 * If the PropertyEditor has a custom editor it will be used, otherwise a JTextField is used whose
 * value is written to the bean when the field is verified.
 * <p>
 * If the bean has enum properties then a combo box will be generated.
 * <p>
 * {@link #shouldIncludeProperty(java.beans.PropertyDescriptor)} can be overridden to remove
 * any unwanted properties.
 * <p>
 * Properties are categorised as either normal, or Expert. Expert properties can be excluded from
 * the property display using setShowExpertProperties.
 * <p>
 * Properties that are read only can be handled in two ways. They can be excluded with
 * setShowReadOnlyProperties(false), or else they are displayed but cannot be changed.
 * <p>
 * {@link #createCustomPropertyEditor(java.beans.PropertyDescriptor)} can be overridden to provide
 * custom property editors for some properties.
 */
public class PropertyInspector extends JPanel {
	/**
	 * Shared by every inspector, so it must stay stateless.
	 */
	private static final Logger log = Logger.getLogger(PropertyInspector.class.getName());

	private Object bean;
	private PropertyChangeListener beanListener;
	private Method removeListenerMethod = null;
	/**
	 * The listeners added to the bean, by property name, so setBean can remove them all.
	 */
	private Map<String, PropertyChangeListener> addedBeanListeners = new HashMap<String, PropertyChangeListener>();
	private List<PropertyDescriptor> properties;
	private boolean showExpertProperties = true;
	private boolean showReadOnlyProperties = false;
	/**
	 * Set while a bean event is pushed into an editor, so that the editor's own change event does
	 * not write the value back to the bean, and while an edit is written to the bean.
	 */
	private boolean ignoreEvents = false;
	/**
	 * Listeners notified of every bean property change, whichever property it is.
	 */
	private Set<PropertyChangeListener> allPropertyListeners = new HashSet<PropertyChangeListener>(1);
	/**
	 * Listeners keyed by property name. A set is created on the first add for a name and is never
	 * removed.
	 */
	private Map<String, Set<PropertyChangeListener>> propertyListenersByName =
			new HashMap<String, Set<PropertyChangeListener>>(1);

	static {
		// Registers the property editors with the PropertyEditorManager.
		PropertyEditorUtils.registerAll();
	}

	/**
	 * Construct the PropertyInspector with the starting bean to inspect.
	 */
	public PropertyInspector(Object bean) {
		this();
		setBean(bean);
	}

	/**
	 * Default constructor.
	 */
	public PropertyInspector() {
		// Every property becomes one row of label and editor, so components must always be added
		// in pairs.
		super(new TwoColumnTableLayout(new Insets(2, 10, 2, 3)));
		// Only in a GUI builder: placeholder rows stand in for a bean that does not exist yet.
		if (Beans.isDesignTime()) {
			add(new JLabel("Property1"));
			add(new JTextArea(1, 20));
			add(new JLabel("Property2"));
			add(new JTextArea(1, 20));
			add(new JLabel("Property3"));
			add(new JTextArea(1, 20));
		}
		// Placeholder size until constructPanel clears it with setPreferredSize(null), letting the
		// layout size the real rows.
		setPreferredSize(new Dimension(300, 300));
	}

	/**
	 * Initialises the display. Extract the property descriptors and construct the panel GUI.
	 */
	public void initialize() {
		extractProperties();
		constructPanel();
	}

	public boolean isShowExpertProperties() {
		return showExpertProperties;
	}

	public void setShowExpertProperties(boolean showExpertProperties) {
		this.showExpertProperties = showExpertProperties;
	}

	public boolean isShowReadOnlyProperties() {
		return showReadOnlyProperties;
	}

	public void setShowReadOnlyProperties(boolean showReadOnlyProperties) {
		this.showReadOnlyProperties = showReadOnlyProperties;
	}

	public Object getBean() {
		return bean;
	}

	/**
	 * Set the bean who is having its properties displayed in this inspector.
	 */
	public void setBean(@Nullable Object component) {
		// Old rows are dropped before the bean is replaced. Otherwise rows for the old bean would
		// stay alongside the new ones.
		removeAll();
		// Every listener added for a bound property is removed under its property name.
		for (Map.Entry<String, PropertyChangeListener> eachAdded : addedBeanListeners.entrySet()) {
			try {
				removeListenerMethod.invoke(bean, eachAdded.getKey(), eachAdded.getValue());
			} catch (Exception e) {
				log.log(Level.WARNING, "Could not remove property change listener from " + bean, e);
			}
		}
		addedBeanListeners.clear();
		// A null bean gives an empty property list and so an empty panel.
		this.bean = component;
		initialize();
		revalidate();
		repaint();
	}

	public List<PropertyDescriptor> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyDescriptor> properties) {
		this.properties = properties;
	}

	private void extractProperties() {
		if (bean != null) {
			List<PropertyDescriptor> propertyDescriptors = getPropertyDescriptorsForCurrentBean();
			setProperties(propertyDescriptors);
		} else {
			setProperties(Collections.emptyList());
		}
	}

	protected List<PropertyDescriptor> getPropertyDescriptorsForCurrentBean() {
		try {
			// Introspection is keyed by the runtime class, so subclass properties are included.
			BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
			return new ArrayList<PropertyDescriptor>(Arrays.asList(beanInfo.getPropertyDescriptors()));
		} catch (IntrospectionException e) {
			throw new RuntimeException("Could not read properties for " + bean, e);
		}
	}

	public void constructPanel() {
		// Listeners below capture this local, so they keep writing to this bean even after setBean
		// replaces the field.
		final Object bean = this.bean;
		for (final PropertyDescriptor property : properties) {
			final String name = property.getName();
			// Every object has a "class" property through getClass(), and it is never useful to
			// edit.
			if ("class".equals(name))
				continue;

			if (!shouldIncludeProperty(property))
				continue;

			Method readMethod = property.getReadMethod();
			if (!showExpertProperties && property.isExpert()) {
				continue;
			}
			if (!showReadOnlyProperties && property.getWriteMethod() == null) {
				continue;
			}

			// The editor is chosen in this order: the override, then the descriptor's editor
			// class, then the PropertyEditorManager lookup by type. Indexed properties have a null
			// type and get no manager lookup.
			PropertyEditor tempPropertyEditor = createCustomPropertyEditor(property);
			if (tempPropertyEditor == null) {
				if (property.getPropertyEditorClass() != null) {
					try {
						tempPropertyEditor = (PropertyEditor) property.getPropertyEditorClass().newInstance();
					} catch (Exception e) {
						throw new RuntimeException("Could not instantiate property editor: " +
								property.getPropertyEditorClass(), e);
					}
				} else {
					Class<?> propertyType = property.getPropertyType();
					if (propertyType != null) {
						tempPropertyEditor = PropertyEditorManager.findEditor(propertyType);
					}
				}
			}

			final PropertyEditor
					propertyEditor =
					tempPropertyEditor;  // so it can be referred to in the property change listener.
			// This check comes after the editor is chosen, so write-only properties still
			// instantiate an editor before being skipped.
			if (readMethod == null)
				continue;         // no read method available

			Object value;
			try {
				value = readMethod.invoke(bean);
				if (propertyEditor != null)
					propertyEditor.setValue(value);
			} catch (Exception e) {
				log.log(Level.WARNING, "Could not read value for property " + name + " in object " + bean, e);
				// A failing getter shows the exception text in place of the editor.
				add(labelForName(property));
				add(new JLabel(e.toString()));
				continue;
			}

			final Method writeMethod = property.getWriteMethod();

			Method addListenerMethod = null;
			// Cleared for each property, so a listener from an earlier property is never attached
			// to this one.
			beanListener = null;
			boolean setupListener = false;
			if (property.isBound()) {

				try {
					// The per-property form of addPropertyChangeListener is needed so that each
					// listener only hears its own property.
					addListenerMethod =
							bean.getClass().getMethod("addPropertyChangeListener", String.class, PropertyChangeListener.class);
					removeListenerMethod =
							bean.getClass().getMethod("removePropertyChangeListener", String.class, PropertyChangeListener.class);
					setupListener = true;
				} catch (NoSuchMethodException e) {
					log.warning("The class " + bean.getClass() +
							" advertises that it has bound properties, but it has no add/remove property change" +
							" listener methods");
				}
			} else {
				log.finer(property.getName() + " is not a bound property");
			}

			final Component editorComponent;

			// Enums with no editor fall through to the combo box branch, even though they have no
			// PropertyEditor.
			if (propertyEditor == null && !property.getPropertyType().isEnum()) {
				// No editor: only show the value in a label
				if (!showReadOnlyProperties)
					continue;
				final JLabel jlabel = new JLabel(String.valueOf(value));

				editorComponent = jlabel;
				if (setupListener)
					beanListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							jlabel.setText(String.valueOf(evt.getNewValue()));
						}
					};

			} else if (propertyEditor != null && propertyEditor.getCustomEditor() != null) {
				// Bit more complicated: There is a custom editor
				// for this property
				editorComponent = propertyEditor.getCustomEditor();

				// Edits in the custom editor are written straight to the bean. When the event
				// comes from a bean update, writeNewValue skips it because ignoreEvents is set.
				propertyEditor.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {

						if (writeMethod == null)
							log.info("Cannot set property: " + property.getName() + "; has no write method.");
						else {
							writeNewValue(bean, property, propertyEditor.getValue());
							// for GUI stuff, make sure this is laid out properly
							if (bean instanceof Component) {
								((Component) bean).validate();
							}
						}
					}
				});
				if (setupListener)
					beanListener = new PropertyChangeListener() {
						public void propertyChange(final PropertyChangeEvent evt) {
							if (ignoreEvents)
								return;
							// This is a reference comparison, so equal but distinct values are
							// still pushed into the editor.
							if (evt.getOldValue() != evt.getNewValue()) {
								try {
									// The editor is updated and the inspector's own listeners are
									// forwarded the bean event. The flag stops writeNewValue from
									// echoing the value back.
									ignoreEvents = true;
									propertyEditor.setValue(evt.getNewValue());
									for (PropertyChangeListener eachListener : allPropertyListeners) {
										eachListener.propertyChange(evt);
									}
									Set<PropertyChangeListener>
											changeListenerSet =
											propertyListenersByName.get(evt.getPropertyName());
									if (changeListenerSet != null) {
										for (PropertyChangeListener eachListener : changeListenerSet) {
											eachListener.propertyChange(evt);
										}
									}
								}
								finally {
									ignoreEvents = false;
								}
							}
						}
					};

			} else if (property.getPropertyType().isEnum()) {
				final JComboBox enumMenu = new JComboBox(property.getPropertyType().getEnumConstants());
				// The combo box is filled before the item listener is attached, so the initial
				// selection does not write to the bean.
				enumMenu.setSelectedItem(value);
				enumMenu.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// Item events fire for both the deselect and the select. Only the newly
						// selected value is written.
						if (e.getStateChange() == ItemEvent.SELECTED)
							writeNewValue(bean, property, e.getItem());
					}
				});
				editorComponent = enumMenu;
				if (setupListener)
					beanListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							enumMenu.setSelectedItem(evt.getNewValue());
						}
					};

			} else { // Uses a text field and write it if there is a property editor but no custom editor
				// This branch is reached only with a non-null editor, because the first branch
				// catches a null editor on non-enum types.
				final JTextField textField = new JTextField(propertyEditor.getAsText());
				editorComponent = textField;
				textField.setInputVerifier(new InputVerifier() {
					@Override
					public boolean verify(JComponent input) {
						// The text is committed when focus leaves the field. It returns true even
						// if writing failed, so focus is never held; text the editor cannot take
						// is reported and not written.
						try {
							propertyEditor.setAsText(textField.getText());
						} catch (IllegalArgumentException e) {
							log.log(Level.WARNING, "Could not set value for " + name + ": " + textField.getText(), e);
							JOptionPane.showMessageDialog(PropertyInspector.this, e.toString(), e.getClass().toString(), JOptionPane.ERROR_MESSAGE);
							return true;
						}
						writeNewValue(bean, property, propertyEditor.getValue());
						return true;
					}
				});

				if (setupListener)
					beanListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							// This does not set ignoreEvents. It only updates the text field and
							// does not call writeNewValue.
							propertyEditor.setValue(evt.getNewValue());
							textField.setText(propertyEditor.getAsText());
						}
					};
			}


			// Now get the bean to notify us if it's values change
			if (setupListener) {
				try {
					addListenerMethod.invoke(bean, property.getName(), beanListener);
					addedBeanListeners.put(property.getName(), beanListener);
					log.finer("Listener added for property " + property.getName());
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not add PropertyChangeListener to " + bean, e);
				}


			}

			// Read-only rows are still shown but disabled, so the row pairing is kept.
			if (writeMethod == null)
				// not settable, so grey it out
				editorComponent.setEnabled(false);

			// The component name is the property name, so a property's editor can be found by
			// name.
			editorComponent.setName(name);

			addSeparatorBefore(property, editorComponent);

			JComponent label = labelForName(property);
			add(label);
			add(editorComponent);

		}
		// Drops the fixed 300x300 size set by the constructor.
		setPreferredSize(null);
	}

	protected void addSeparatorBefore(PropertyDescriptor property, Component editorComponent) {
		// By default does nothing.
	}

	/**
	 * By default, uses the name of the property. Overriding this method allows for a custom label.
	 */
	protected JComponent labelForName(PropertyDescriptor name) {
		return new JLabel(name.getName());
	}

	/**
	 * Override to exclude properties based on some criterion. By default all properties are
	 * included.
	 */
	protected boolean shouldIncludeProperty(PropertyDescriptor property) {
		return true;
	}

	/**
	 * The Property editor for the property as assigned in the BeanInfo, the PropertyDescriptor or
	 * the PropertyEditorManager can be overridden here.
	 */
	protected PropertyEditor createCustomPropertyEditor(PropertyDescriptor property) {
		return null;
	}

	/**
	 * Adds a PropertyChangeListener. The listener will be invoked only when a call to
	 * firePropertyChange fires a change event.
	 *
	 * @param listener The PropertyChangeListener. If this is null, no exception is thrown and no action is
	 *                 taken.
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
	}

	/**
	 * Adds a PropertyChangeListener. The listener will get a property change message everytime a
	 * property of the bean is changed.
	 *
	 * @param listener The PropertyChangeListener to be added.
	 */
	public void addBeanPropertyChangeListener(PropertyChangeListener listener) {
		allPropertyListeners.add(listener);
	}

	/**
	 * Removes a PropertyChangeListener.
	 *
	 * @param listener The PropertyChangeListener to be removed.
	 */
	public void removeBeanPropertyChangeListener(PropertyChangeListener listener) {
		allPropertyListeners.remove(listener);
	}

	/**
	 * Adds a PropertyChangeListener. The listener will be invoked only when the bean property
	 * propertyName changes.
	 *
	 * @param propertyName The name of the property to listen on.
	 * @param listener     The PropertyChangeListener to be added.
	 */
	public void addBeanPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		Set<PropertyChangeListener> children = propertyListenersByName.get(propertyName);
		if (children == null) {
			children = new HashSet<PropertyChangeListener>(1);
			propertyListenersByName.put(propertyName, children);
		}
		children.add(listener);
	}

	/**
	 * Removes a PropertyChangeListener for a specific property.
	 *
	 * @param propertyName The name of the property that was listened on.
	 * @param listener     The PropertyChangeListener to be removed.
	 */
	public void removeBeanPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		Set<PropertyChangeListener> children = propertyListenersByName.get(propertyName);
		if (children != null) {
			children.remove(listener);
		}
	}

	/**
	 * Returns early when the value is equal to the getter's current value, so re-selecting or
	 * re-verifying the same value does not call the setter or notify listeners.
	 */
	private void writeNewValue(Object beanBeingEdited, PropertyDescriptor property, Object newValue) {
		if (!ignoreEvents) {
			String propertyName = property.getName();
			try {
				// With no getter, oldValue stays null. A null new value then matches by reference
				// and nothing is written.
				Object oldValue = null;
				if (property.getReadMethod() != null) {
					oldValue = property.getReadMethod().invoke(beanBeingEdited);
				}
				if (oldValue != null && oldValue.equals(newValue)) {
					return;
				}
				if (oldValue != newValue) {
					// The bean's own change event is not forwarded as well; the event below is.
					ignoreEvents = true;
					try {
						writeNewValueToBean(property, newValue, oldValue, beanBeingEdited);
					} finally {
						ignoreEvents = false;
					}

					// After changing the bean, propagate the property change events.
					Set<PropertyChangeListener> beanListeners = new HashSet<PropertyChangeListener>(allPropertyListeners);
					Set<PropertyChangeListener> children = propertyListenersByName.get(propertyName);
					if (children != null) {
						beanListeners.addAll(children);
					}
					if (beanListeners.size() > 0) {
						PropertyChangeEvent
								event =
								new PropertyChangeEvent(beanBeingEdited, propertyName, oldValue, newValue);
						for (PropertyChangeListener eachListener : beanListeners) {
							eachListener.propertyChange(event);
						}
					}
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Could not set value for " + propertyName + " (" +
						Arrays.asList(property.getWriteMethod().getParameterTypes()) + "): " + newValue +
						" (" +
						(newValue == null ? "null" : newValue.getClass().getName()) + ") on bean " +
						bean.getClass().getName(), e);
				Throwable exception = e;
				// Reflection wraps exceptions from the setter, so the cause is unwrapped to show
				// the bean's own error.
				if (exception instanceof InvocationTargetException)
					exception = exception.getCause();
				JOptionPane
						.showMessageDialog(this, exception.toString(), exception.getClass().toString(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Write out the new value to the bean being inspected. By default calls
	 * property.getWriteMethod().invoke(beanBeingEdited, newValue). Override this method if you
	 * want to roll your own! The oldValue is passed to help if necessary for logic about the
	 * execution.
	 */
	protected void writeNewValueToBean(PropertyDescriptor property,
									   Object newValue, Object oldValue, Object beanBeingEdited)
			throws IllegalAccessException, InvocationTargetException {
		property.getWriteMethod().invoke(beanBeingEdited, newValue);
	}
}
