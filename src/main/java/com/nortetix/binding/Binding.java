package com.nortetix.binding;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * A two way binding between a primary object and a secondary object.
 * Changes in the primary object cause a new value to be written to the
 * secondary object. Changes can also be made to the secondary object and
 * can be reflected in the primary object.
 */
public class Binding {
    private static final Logger log = Logger.getLogger(Binding.class.getName());
    private static final Object[] NO_ARGS = new Object[0];
    /**
     * A link in a dotted path is bound to the next OneWayBinding's "origin" property, so
     * intermediate targets are always written through this descriptor.
     */
    private static final PropertyDescriptor ORIGIN_DESC = Binding.getPropertyNamed(OneWayBinding.class, "origin");

    private OneWayBinding primaryBindingStart = null;
    private OneWayBinding primaryBindingEnd = null;
    private PropertyDescriptor primaryDescriptorEnd = null;

    protected OneWayBinding secondaryBindingStart = null;
    private OneWayBinding secondaryBindingEnd = null;
    private PropertyDescriptor secondaryDescriptorEnd = null;

    private Format format = null;
    private boolean formatPrimaryToSecondary;

    /**
     * The property path on the primary object to bind to.
     * Property paths may contain a period ('.') to separate each property in
     * the path to allow primary objects to be indirect references through
     * other properties. For example:
     *  <code>"memberProperty.nestedProperty"</code>
     * refers to the property "nestedProperty" of the value of the primary
     * object's "memberProperty".
     */
    private final String primaryProperty;

    /**
     * The property path on the secondary object to bind to.
     * Property paths may contain a period ('.') to separate each property in
     * the path to allow secondary objects to be indirect references through
     * other properties. For example:
     *  <code>"memberProperty.nestedProperty"</code>
     * refers to the property "nestedProperty" of the value of the secondary
     * object's "memberProperty".
     */
    private final String secondaryProperty;
    /**
     * The starting primary object being bound together with the secondary property. When this
     * Binding is created, this field will contain the starting value for the primary object.
     * It is cleared by install() and restored by uninstall().
     */
    @Nullable
    private Object startingPrimaryObject;

    /**
     * The starting secondary object bound together with the secondary property. When this Binding
     * is created, this field will contain the starting value for the secondary object.
     * If this object is not null, then uninstall() will not have any effect on this binding.
     * It is cleared by install() and restored by uninstall().
     */
    private Object startingSecondaryObject;

    /**
     * The description for the OneWayBindings in this Binding.
     */
    private String description;

    /**
     * True if a property referenced in this binding has been garbage collected.
     */
    private boolean hasBeenGCd = false;

    /**
     * One hop of a property path. A path "a.b.c" becomes three chained instances; only the last
     * one has isEndOfChain set and registers itself as primaryBindingEnd or secondaryBindingEnd of
     * the owning Binding. The end of the primary chain writes into the secondary end's origin
     * object and vice versa.
     */
    class OneWayBinding implements PropertyChangeListener, VetoableChangeListener {
        private final boolean isEndOfChain; // 'false' if targetProperty represent a nested property

        // holds the next OneWayBinding in the binding path, null when 'isEndOfChain' is 'true'
        private final OneWayBinding nextInChain;

        private final String targetPropertyName;

        // holds the remaining binding path for this label if a property is nested, null otherwise
        private final String targetPathRemainder;

        private final boolean isPrimary;

        private WeakReference<?> originObjectRef = null;
        private Class<?> originClass;

        private PropertyDescriptor originProperty;

        private Method addListenerMethod;
        private Method removeListenerMethod;

        private boolean isBindingByName = false;
        private boolean ignoreExternalEvents = false;

        /**
         * Splits on the first period only, so "a.b.c" yields name "a" and remainder "b.c", and
         * recursion builds the rest of the chain. A path with no period is a chain of length one.
         * Building a new chain overwrites the Binding's end pointers.
         */
        OneWayBinding(String targetProperty, boolean isPrimary) {
            this.isPrimary = isPrimary;
            int period = targetProperty.indexOf('.');

            if (period >= 0) {
                targetPropertyName = targetProperty.substring(0, period);
                targetPathRemainder = targetProperty.substring(period + 1);
                isEndOfChain = false;
                nextInChain = new OneWayBinding(targetPathRemainder, isPrimary);
            } else { // no period, simple case
                targetPropertyName = targetProperty;
                isEndOfChain = true;
                if (isPrimary) {
                    primaryBindingEnd = this;
                } else {
                    secondaryBindingEnd = this;
                }
                targetPathRemainder = null;
                nextInChain = null;
            }
        }

        /**
         * The owner of this OneWayBinding
         *
         * @return the Binding owner of this OneWayBinding
         */
        public Binding getBinding() {
            return Binding.this;
        }

        /**
         * The end of the chain targets the property on the opposite side; its descriptor is only
         * known once the opposite end has received an origin, so this can return null before then.
         */
        private PropertyDescriptor getTargetProperty() {
            if (isEndOfChain)
                return isPrimary ? secondaryDescriptorEnd : primaryDescriptorEnd;
            return ORIGIN_DESC; // this is a link _to_ the next OneWayBinding
        }

        /**
         * Returns null when the opposite chain has no end yet or its origin is null, which callers
         * treat as "nothing to bind".
         */
        private Object getTargetObject() throws BindingMissingException {
            if (isEndOfChain) {
                if (isPrimary)
                    return secondaryBindingEnd == null ? null : secondaryBindingEnd.getOriginObject();
                else
                    return primaryBindingEnd == null ? null : primaryBindingEnd.getOriginObject();
            } else {
                return nextInChain;
            }
        }

        public boolean isPrimary() {
            return isPrimary;
        }

        /**
         * Same-instance checks only: an equal but distinct object still re-resolves listeners and
         * re-triggers. The old listener is removed before anything else so no events from the old
         * origin reach this binding afterwards.
         */
        public void setOrigin(@Nullable Object newOrigin) throws ValueWriteException {
            Object oldOriginValue = null;
            try {
                oldOriginValue = getOriginObject();
            } catch (BindingMissingException ignored) {
                // The other end was collected: the listener still has to come off a surviving origin
                oldOriginValue = originObjectRef == null ? null : originObjectRef.get();
            }
            if (oldOriginValue == newOrigin)
                return; // nothing to do

            // if we are in the normal state
            // (neither this.origin nor this.targetObject is null) remove
            // this object's nested PropertyChangeListener
            Binding.this.removeListener(removeListenerMethod, oldOriginValue, this.originProperty, this);

            // if newOrigin is null, keeping the old data around is best
            if (newOrigin != null && newOrigin.getClass() != originClass) {
                // intentionally OK if originClass is null
                originClass = newOrigin.getClass();
                // Throws IllegalArgumentException when the new origin's class has no property of
                // this name; this happens before the reference is replaced, so the old origin is
                // kept but its listener is already removed.
                originProperty = Binding.getPropertyNamed(originClass, targetPropertyName);
                if (isEndOfChain) {
                    if (isPrimary)
                        primaryDescriptorEnd = originProperty;
                    else
                        secondaryDescriptorEnd = originProperty;
                }

                // Constrained properties get no listener methods here; unless the lookup ran for
                // an earlier class, addListenerMethod stays null and installListener does nothing.
                // When the new class supports no listeners, the methods are cleared.
                if (!originProperty.isConstrained()) {
                    try {
                        // first prefer the new Binding by name
                        addListenerMethod = originClass.getMethod("addPropertyChangeListener",
                                String.class, PropertyChangeListener.class);
                        removeListenerMethod = originClass.getMethod("removePropertyChangeListener",
                                String.class, PropertyChangeListener.class);
                        isBindingByName = true;
                    } catch (NoSuchMethodException e1) {
                        try {
                            // find the old non-binding by PropertyChangeListener
                            addListenerMethod = originClass.getMethod("addPropertyChangeListener",
                                    PropertyChangeListener.class);
                            removeListenerMethod = originClass.getMethod("removePropertyChangeListener",
                                    PropertyChangeListener.class);
                            isBindingByName = false;
                        } catch (NoSuchMethodException e2) {
                            addListenerMethod = null;
                            removeListenerMethod = null;
                            log.info("The class " + originClass.getName() +
                                    " does not support property listeners. No PropertyChangeListeners will be installed on it.");
                        }
                    }
                }
            }
            if (newOrigin == null) {
                originObjectRef = null;
            } else {
                // Registering on the shared queue lets BindingCleanup uninstall this Binding once
                // the origin is collected.
                originObjectRef = new BindingReference(newOrigin, BindingCleanup.bindingRefs);
            }

            // triggering the property change is better than simply copying the old value
            if (isPrimary || !isEndOfChain) trigger();
            // this takes care of setting the origin of the next OneWayBinding (if exists)

            // don't call 'installListener' until after 'isBindingByName' has been set
            Binding.this.installListener(addListenerMethod, newOrigin, originProperty.getName(), this);
        }


        /**
         * @return the originObject for this OneWayBinding
         */
        public Object getOriginObject() throws BindingMissingException {
            // Once either end has been collected the whole Binding is unusable, so every later
            // read of an origin still held fails fast.
            if (originObjectRef == null) return null;
            if (hasBeenGCd) throw new BindingMissingException(this + " has been garbage collected");
            Object result = originObjectRef.get();
            // Discovering a collected referent here uninstalls the whole Binding, which calls
            // setOrigin(null) and re-enters this method; hasBeenGCd is set first so that re-entry
            // throws instead of recursing.
            if (originObjectRef.isEnqueued() || result == null) {
                log.info("Attempt was made to trigger binding after one of the ends of the binding has been " +
                        "garbage collected. This trigger will be ignored.");
                hasBeenGCd = true;
                BindingCleanup.triggerCleanup();
                Binding.this.uninstall();
                throw new BindingMissingException(this + " has been garbage collected");
            }
            return result;
        }

        // implements java.beans.PropertyChangeListener
        public void propertyChange(PropertyChangeEvent evt) {
            // Set while this binding is writing, so the echo event caused by its own write is not
            // propagated back.
            if (ignoreExternalEvents) return;

            // executed when the origin changes
            if (isBindingByName || originProperty.getName().equals(evt.getPropertyName())) {
                try {
                    ignoreExternalEvents = true; // ignore property change events sent in response to the following set
                    setTargetValue(evt.getNewValue());
                } catch (InvocationTargetException e) {
                    // Errors during event delivery cannot be thrown back to the source bean, so
                    // they go to the overridable handleWriteException.
                    handleWriteException(new ValueWriteException(getTargetProperty(), evt.getNewValue(), e.getCause()));
                } catch (BindingMissingException e) {
                    // if target object went away, we're done with listeners and can cleanup
                    // or origin object went away
                } finally {
                    ignoreExternalEvents = false;
                }
            }
        }

        // implements java.beans.VetoableChangeListener
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            if (ignoreExternalEvents) return;

            if (isBindingByName || originProperty.getName().equals(evt.getPropertyName())) {
                Object targetObject = null;
                try {
                    ignoreExternalEvents = true; // ignore property change events sent in response to the following set
                    targetObject = getTargetObject();
                    setTargetValue(evt.getNewValue());
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof PropertyVetoException) {
                        throw (PropertyVetoException) e.getCause();
                    } else {
                        String msg = "Could not write value (" + evt.getNewValue() +
                                ") to property '" + getTargetProperty().getName() + "' of " + targetObject +
                                " because of " + e.getTargetException().toString() + "; PropertyVetoException will be thrown";
                        throw new PropertyVetoException(msg, evt);
                    }
                } catch (BindingMissingException e) {
                    // If target object went away, we're done with listeners
                    // or origin object went away
                } finally {
                    ignoreExternalEvents = false;
                }
            }
        }

        /**
         * Trigger setting the value for the target object or the next OneWayBinding in the
         * binding chain.
         *
         * @throws ValueWriteException if the value cannot be wrote to the primary or secondary object
         */
        void trigger() throws ValueWriteException {
            // Guards against re-entry when the write below fires an event back into this same
            // binding.
            if (ignoreExternalEvents) return;

            try {
                ignoreExternalEvents = true;
                // Write-only origin properties are never pushed; the finally block still clears
                // the flag.
                if (originProperty.getReadMethod() == null) return;
                if (getTargetObject() == null) return; // nothing to bind together

                Object newValue = null;
                Object originObject = getOriginObject();
                if (originObject != null) {
                    try {
                        // A null origin pushes null to the target rather than skipping the write.
                        newValue = originProperty.getReadMethod().invoke(originObject, NO_ARGS);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Could not read property " + originProperty +
                                " from " + originObject + " because of an IllegalAccessException", e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Attempt to read property " + originProperty +
                                " from " + originObject + " failed", e.getTargetException());
                    }
                }
                try {
                    setTargetValue(newValue);
                } catch (InvocationTargetException e) {
                    throw new ValueWriteException(getTargetProperty(), newValue, e.getTargetException());
                } catch (IllegalArgumentException e) {
                    // Type mismatches from setTargetValue keep their explanatory message in the
                    // ValueWriteException.
                    throw new ValueWriteException(e.getMessage(), getTargetProperty(), newValue, e);
                } catch (Throwable t) {
                    throw new ValueWriteException(getTargetProperty(), newValue, t);
                }
            } catch (BindingMissingException ignored) {
                // If binding to 'targetObject' was not specified,
                // or origin object went away, we're done
            } finally {
                ignoreExternalEvents = false;
            }
        }

        /**
         * Propagate the new value towards the target, i.e. either set the value
         * of the target object using the target's property or delegate this
         * call to the nested OneWayBinding.
         */
        private void setTargetValue(Object newValue) throws InvocationTargetException, BindingMissingException {
            // Reached only from event paths; trigger() checks for a null target before calling
            // this.
            if (getTargetObject() == null)
                throw new IllegalArgumentException("setTargetValue() was called with a null targetObject while trying " +
                        "to set " + targetPropertyName + (targetPathRemainder == null ? "" : "." + targetPathRemainder) +
                        " from " + originClass);

            if (getTargetProperty().getWriteMethod() == null) {
                log.log(Level.FINE, getTargetObject() + "." + getTargetProperty().getName() + " is not writable");
                return;
            }
            //noinspection OverlyBroadCatchBlock
            try {
                // Identity checks decide direction: the primary end converts through
                // writeToSecondary, the secondary end through writeToPrimary, and intermediate
                // links write the raw value into the next OneWayBinding's origin.
                if (this == primaryBindingEnd) { // OK; this is not the member field "isPrimary"!
                    Object oldValue = getTargetProperty().getReadMethod().invoke(getTargetObject());
                    // Reference comparison, so equal but distinct values are still written.
                    if (oldValue != newValue) {
                        writeToSecondary(getTargetProperty(), getTargetObject(), oldValue, newValue);
                    }
                } else if (this == secondaryBindingEnd) {
                    // While the primary end is mid-write, a change coming back from the secondary
                    // is the echo of that write and is dropped, preventing a primary-secondary
                    // loop.
                    if (!primaryBindingEnd.ignoreExternalEvents) {
                        Object oldValue = getTargetProperty().getReadMethod().invoke(getTargetObject());
                        if (oldValue != newValue) {
                            writeToPrimary(getTargetProperty(), getTargetObject(), oldValue, newValue);
                        }
                    }
                } else { // link to the next OneWayBinding in the chain
                    getTargetProperty().getWriteMethod().invoke(getTargetObject(), newValue);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not write property " + getTargetProperty() + " of " + getTargetObject() + " because of an IllegalAccessException", e);

            } catch (IllegalArgumentException e) {
                // Rewraps reflection's type-mismatch errors with the value, its class and the
                // target property; any other IllegalArgumentException is rethrown as is.
                if ("argument type mismatch".equals(e.getMessage()) ||
                        e.getMessage().startsWith("java.lang.ClassCastException")) {
                    // newValue.getClass() will throw its own NullPointerException if newValue is null
                    throw new IllegalArgumentException("Cannot write \"" + newValue + "\" with type " +
                            newValue.getClass() + " to property " + getTargetObject().getClass() + "." + getTargetProperty().getName());
                } else {
                    throw e;
                }

            } catch (ParseException e) {
                // Parse failures from a Format or subclass are reported through the same path as
                // setter failures.
                throw new InvocationTargetException(e);
            }
        }

        @Override
        public String toString() {
            String originObjectName = originClass == null ? "<unknown class>" : originClass.getName();
            String originPropertyName = originProperty == null ? "<unknown property>" : originProperty.getName();
            // Uses the opposite side's descriptor, which may still be null before both ends have
            // an origin.
            String targetObjectName = ValueWriteException.classForProperty(getTargetProperty()).getName();
            return (isPrimary ? "(primary) " : "(secondary) ") + originObjectName + "." + originPropertyName + " -> " + targetObjectName + "." + targetPropertyName;
        }

    }

    /**
     * A Weak Reference which cleans up the binding if it gets GCd
     */
    class BindingReference extends WeakReference<Object> {
        public BindingReference(Object referent, ReferenceQueue<? super Object> q) {
            super(referent, q);
        }

        /**
         * Called from BindingCleanup when the referent is found on the queue.
         */
        void wasGarbageCollected() {
            //noinspection HardCodedStringLiteral
            log.info("Cleanup up unused binding: " + description);
            uninstall();
        }
    }

    /**
     * Construct a Binding without starting the binding.
     * @param primaryProperty the property on the primary object
     * @param secondaryProperty the property on the secondary object
     */
    private Binding(String primaryProperty, String secondaryProperty) {
        this.primaryProperty = primaryProperty;
        this.secondaryProperty = secondaryProperty;
    }

    /**
     * Construct a Binding; call install() to start the binding.
     * @param primaryObject the primary object
     * @param primaryProperty the property on the primary object
     * @param secondaryObject the secondary object
     * @param secondaryProperty the property on the secondary object
     */
    public Binding(@Nullable Object primaryObject, String primaryProperty, Object secondaryObject, String secondaryProperty) {
        this(primaryProperty, secondaryProperty);
        this.startingPrimaryObject = primaryObject;
        this.startingSecondaryObject = secondaryObject;
    }


    /**
     * Write the value of the primary property to the target of the binding the the secondary property.
     * Subclasses can override this method to implement an different type of binding.
     * @param property the primary property
     * @param target the target secondary property
     * @param oldValue the old value of the primary property
     * @param newValue the new value of the primary property
     * @throws ParseException if they new value cannot be parsed
     * @throws InvocationTargetException if the new value cannot be written to the property
     */
    protected void writeToSecondary(PropertyDescriptor property, Object target, Object oldValue, Object newValue) throws InvocationTargetException, IllegalAccessException, ParseException {
        // Without a Format the value is converted by type. With one, formatPrimaryToSecondary
        // decides direction: true formats the primary value to text, false parses the primary
        // value, which must then be a String, into the secondary type.
        Class<?> type = property.getPropertyType();
        Object convertedValue;
        if (format == null) {
            convertedValue = convertTo(newValue, type);

        } else {
            //noinspection OverlyBroadCatchBlock
            try {
                // Formatting and parsing may throw a RuntimeException on null; for a null input
                // that case is swallowed and null is written.
                if (formatPrimaryToSecondary) {
                    convertedValue = format.format(newValue);
                } else {
                    try {
                        convertedValue = format.parseObject((String) newValue);
                    } catch (ParseException e) {
                        // Special case: an empty string that cannot be parsed
                        // is written as null instead of throwing an exception.
                        if (((String) newValue).length() == 0) {
                            convertedValue = null;
                        } else {
                            throw e;
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Special case: a null value that the Format cannot handle
                // is written as null instead of throwing an exception.
                if (newValue == null) {
                    convertedValue = null;
                } else {
                    throw e;
                }
            }
        }
        try {
            property.getWriteMethod().invoke(target, convertedValue);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Write the value of the secondary property to the target of the binding the the primary property.
     * Subclasses can override this method to implement an different type of binding.
     * @param property the secondary property
     * @param target the target primary property
     * @param oldValue the old value of the secondary property
     * @param newValue the new value of the secondary property
     * @throws java.text.ParseException if they new value cannot be parsed
     * @throws InvocationTargetException if the new value cannot be written to the property
     */
    protected void writeToPrimary(PropertyDescriptor property, Object target, Object oldValue, Object newValue) throws ParseException, InvocationTargetException {
        // Mirror of writeToSecondary: when formatPrimaryToSecondary is true the secondary value is
        // text that is parsed back, otherwise it is formatted.
        Class<?> type = property.getPropertyType();
        Object convertedValue;
        if (format == null) {
            convertedValue = convertTo(newValue, type);

        } else {
            //noinspection OverlyBroadCatchBlock
            try {
                if (formatPrimaryToSecondary) {
                    try {
                        convertedValue = format.parseObject((String) newValue);
                    } catch (ParseException e) {
                        // Special case: an empty string that cannot be parsed
                        // is written as null instead of throwing an exception.
                        if (((String) newValue).length() == 0) {
                            convertedValue = null;
                        } else {
                            throw e;
                        }
                    }
                } else {
                    convertedValue = format.format(newValue);
                }
            } catch (RuntimeException e) {
                // Special case: a null value that the Format cannot handle
                // is written as null instead of throwing an exception.
                if (newValue == null) {
                    convertedValue = null;
                } else {
                    throw e;
                }
            }
        }
        try {
            property.getWriteMethod().invoke(target, convertedValue);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Best-effort conversion that returns the value unchanged when no rule applies, leaving any
     * mismatch for the reflective setter to report. A String is parsed through a PropertyEditor
     * first, then by wrapper type; for example "42" to Integer gives 42. A NumberFormatException
     * from parsing propagates.
     */
    protected Object convertTo(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (value.getClass() == type) {
            return value;
        }
        if (type.isAssignableFrom(value.getClass())) {
            return value;
        }
        if (value.getClass() == String.class) {
            PropertyEditor editor = PropertyEditorManager.findEditor(type);
            if (editor != null) {
                editor.setAsText((String) value);
                return editor.getValue();
            }
            if (type == Integer.class) {
                return Integer.parseInt((String) value);
            }
            if (type == Long.class) {
                return Long.parseLong((String) value);
            }
            if (type == Float.class) {
                return Float.parseFloat((String) value);
            }
            if (type == Double.class) {
                return Double.parseDouble((String) value);
            }
            if (type == Byte.class) {
                return Byte.parseByte((String) value);
            }
            if (type == Short.class) {
                return Short.parseShort((String) value);
            }
        } else if (type == String.class) {
            // Anything converted to String prefers its PropertyEditor text and falls back to
            // String.valueOf.
            PropertyEditor editor = PropertyEditorManager.findEditor(value.getClass());
            if (editor == null) {
                return String.valueOf(value);
            } else {
                editor.setValue(value);
                return editor.getAsText();
            }
        } else if (type.isPrimitive() && value instanceof Number) {
            if (type == byte.class) {
                return ((Number) value).byteValue();
            }
            if (type == short.class) {
                return ((Number) value).shortValue();
            }
            if (type == int.class) {
                return ((Number) value).intValue();
            }
            if (type == long.class) {
                return ((Number) value).longValue();
            }
            if (type == float.class) {
                return ((Number) value).floatValue();
            }
            if (type == double.class) {
                return ((Number) value).doubleValue();
            }
        }
        return value;
    }

    /**
     * This hook method is called whenever a write to this OneWayBinding's target property threw an
     * Exception. The default behavior is to log the exception.
     *
     * @param e the ValueWriteException from the attempted write operation
     */
    protected void handleWriteException(ValueWriteException e) {
        log.log(Level.SEVERE, e.toString(), e);
    }

    /**
     * Set the Format to use to format the values between the primary and secondary
     * binding values
     * @param format the Format
     * @param formatPrimaryToSecondary true to format the primary value to the secondary,
     * false to format the secondary value to the primary
     */
    public void setFormat(Format format, boolean formatPrimaryToSecondary) {
        this.format = format;
        this.formatPrimaryToSecondary = formatPrimaryToSecondary;
    }

    /**
     * Install a nested property change listener. This method can be overridden
     * to provide additional information.
     */
    protected void installListener(Method addListenerMethod, @Nullable Object installOn, String propertyName, OneWayBinding listener) throws ValueWriteException {
        // No listener is added when the origin class had no listener methods or the origin is
        // null.
        if (addListenerMethod != null && installOn != null) {
            try {
                // a single parameter means the listener is not registered by property name
                if (addListenerMethod.getParameterTypes().length == 1) {
                    addListenerMethod.invoke(installOn, listener);
                } else {
                    addListenerMethod.invoke(installOn, propertyName, listener);
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not add listener to " + installOn, e);
            }
        }
    }

    /**
     * Remove an old nested property change listener.
     */
    protected void removeListener(Method removeListenerMethod, Object installOn, PropertyDescriptor property, OneWayBinding listener) {
        if (removeListenerMethod != null && installOn != null) {
            try {
                if (removeListenerMethod.getParameterTypes().length == 1) {
                    removeListenerMethod.invoke(installOn, listener);
                } else {
                    removeListenerMethod.invoke(installOn, property.getName(), listener);
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not remove listener from " + installOn, e);
            }
        }
    }

    public OneWayBinding getPrimaryBindingEnd() {
        return primaryBindingEnd;
    }

    public OneWayBinding getSecondaryBindingEnd() {
        return secondaryBindingEnd;
    }


    /**
     * Wraps introspection failures, including an unknown property name, as
     * IllegalArgumentException.
     */
    public static PropertyDescriptor getPropertyNamed(Class<?> targetClass, String name) {
        try {
            return getPropertyNamed(Introspector.getBeanInfo(targetClass), name);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    // a helper method to make getting the BeanInfo easier
    public static PropertyDescriptor getPropertyNamed(BeanInfo targetInfo, String name) throws IntrospectionException {
        PropertyDescriptor[] descriptors = targetInfo.getPropertyDescriptors();

        for (PropertyDescriptor descriptor : descriptors) {
            if (name.equals(descriptor.getName())) {
                return descriptor;
            }
        }
        throw new IntrospectionException("No property exists with name: " + name + " for " + targetInfo.getBeanDescriptor().getBeanClass());
    }

    /**
     * Disconnects the OneWayBindings from one another.
     */
    public final void uninstall() {
        //uninstall() may have already been called, in which case the starting objects
        // are set again and there's nothing to do here
        // Nothing was installed when the secondary object was null from the start
        if (startingSecondaryObject == null && primaryBindingStart != null) {
            try {
                // The current origins are saved so a later install() rebinds to the objects the
                // chains now hold, not the originals.
                startingPrimaryObject = primaryBindingStart.getOriginObject();
                startingSecondaryObject = secondaryBindingStart.getOriginObject();
            } catch (BindingMissingException e) {
                // One of the ends of the binding has been garbage collected.  Need to flag it
                //  so we can tell the user that this Binding can't be reinstalled
                startingPrimaryObject = null;
                startingSecondaryObject = null;
                // Prevents install() from rebuilding a binding whose end no longer exists.
                this.hasBeenGCd = true;
            }
            // first try to disconnect the secondary so it won't write to the primary
            OneWayBinding[] bindingsToUninstall = new OneWayBinding[]{secondaryBindingStart, primaryBindingStart};
            for (OneWayBinding currentBinding : bindingsToUninstall) {
                try {
                    currentBinding.setOrigin(null);
                    // passing null removes any current connection
                } catch (ValueWriteException e) {
                    //noinspection HardCodedStringLiteral
                    log.log(Level.WARNING, "Could not write a null value to " + currentBinding + " to uninstall it.", e);
                }
            }
        }
    }

    /**
     * Reconnects the OneWayBindings from where they left off
     *
     * @return a reference to this
     */
    public final Binding install() {
        // Once an end has been collected the Binding cannot be reinstalled.
        if (hasBeenGCd) {
            throw new IllegalStateException("Cannot restore this old binding because one of its ends was " +
                    "previously garbage collected.");
        }
        // A null startingSecondaryObject means the binding is already installed, so a second
        // install() does nothing. Constructing with a null secondary object makes install() do
        // nothing.
        if (startingSecondaryObject != null) {
            String primaryObjectDescription = startingPrimaryObject == null ?
                    "null" : startingPrimaryObject.getClass().getName();
            this.description = primaryObjectDescription + "." + primaryProperty + "<->" +
                    startingSecondaryObject.getClass().getName() + "." + secondaryProperty;

            // Create the binding chains
            primaryBindingStart = new OneWayBinding(primaryProperty, true);
            secondaryBindingStart = new OneWayBinding(secondaryProperty, false);

            // Writing in this object order results in the secondary object
            // being updated first.
            try {
                // The secondary gets its origin first; its end does not push, so the primary's
                // origin below drives the first write from primary to secondary.
                secondaryBindingStart.setOrigin(startingSecondaryObject);
            } catch (ValueWriteException e) {
                //noinspection HardCodedStringLiteral
                log.log(Level.WARNING, "Could not set the initial value " + startingSecondaryObject + " on " + secondaryBindingStart, e);
            }
            // Only update the primary if the starting primary object is not null
            if (startingPrimaryObject != null) {
                try {
                    primaryBindingStart.setOrigin(startingPrimaryObject);
                } catch (ValueWriteException e) {
                    //noinspection HardCodedStringLiteral
                    log.log(Level.WARNING, "Could not set the initial value " + startingPrimaryObject + " on " + primaryBindingStart, e);
                }
            }
            // Null both starting objects so uninstall() knows to retrieve
            // each object from the binding.
            startingPrimaryObject = null;
            startingSecondaryObject = null;
        }
        return this;
    }

    /**
     * Null until install() has run once.
     */
    public String toString() {
        return description;
    }

}
