/*
 * Extends Binding so a Swing component on the secondary side writes its value back when it changes
 * or loses focus. Installing a listener on that side adds a focus listener, then either a shared
 * input verifier with a document edit listener for text components, or the first of several
 * reflectively found component listeners. All of these lead to triggerSecondary, which runs the
 * binding's write one at a time and reports failures. removeListener undoes the same steps. The
 * static set of focused bindings lets triggerActiveBinding write pending edits of whichever
 * component holds focus.
 */
package com.nortetix.binding;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Most or all write events on a JComponent can be captured,
 * even for JTextComponents, by using the InputVerifier.
 */
public class ComponentBinding extends Binding {
    private static final Logger log = Logger.getLogger(ComponentBinding.class.getName());
    /**
     * Shared by all instances: it holds the secondary listeners of the component with permanent
     * focus, added on focus gain and cleared on focus loss.
     */
    private static Set<OneWayBinding> currentFocusBindings = new HashSet<OneWayBinding>(1);
    /**
     * Per-binding guard that is set only while triggerSecondary runs a write.
     */
    private boolean disableVerifier = false;
    /**
     * The listener fields are kept only so removeListener can detach them. Each field holds one
     * reference, so a second install on this binding replaces it.
     */
    private ActionListener actionListener;
    private ChangeListener changeListener;
    private ListSelectionListener listListener;
    private TreeSelectionListener treeListener;
    private ListSelectionListener listModelListener;
    private FocusAdapter focusListener;
    private UndoableEditListener editListener;

    public ComponentBinding(Object primaryObject, String primaryProperty, Object component, String componentProperty) {
        super(primaryObject, primaryProperty, component, componentProperty);
    }

    /**
     * Writes the pending values of the focused component's bindings without waiting for it to lose
     * focus.
     */
    public static void triggerActiveBinding() {
        for (OneWayBinding binding : currentFocusBindings) {
            triggerSecondary(binding);
        }
    }

    protected void installListener(Method addListenerMethod, @Nullable Object installOn, String propertyName, final OneWayBinding listener) throws ValueWriteException {
        super.installListener(addListenerMethod, installOn, propertyName, listener);
        // The primary end keeps only the listener installed by the superclass; the extra hooks are
        // for the component side.
        if (listener.isPrimary())
            return;

        if (installOn instanceof JComponent) {
            ((JComponent)installOn).addFocusListener(focusListener = new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    // Temporary focus changes, such as to another window, are ignored, so they
                    // neither register nor write.
                    if (!e.isTemporary())
                        currentFocusBindings.add(listener);
                }

                public void focusLost(FocusEvent e) {
                    if (!e.isTemporary()) {
                        triggerSecondary(listener); // make sure changes are accepted when the component loses focus
                        // Clears the whole set, not only this listener.
                        currentFocusBindings.clear();
                    }
                }
            });
        }

        if (installOn instanceof JTextComponent) {
            final JTextComponent textComponent = (JTextComponent) installOn;
            // Bindings on the same text field share one MultiVerifier. Any other verifier already
            // there makes this throw, while null passes the cast and gets a new verifier.
            final InputVerifier inputVerifier = textComponent.getInputVerifier();
            MultiVerifier multiVerifier;
            try {
                multiVerifier = (MultiVerifier) inputVerifier;
            } catch (ClassCastException e) {
                throw new RuntimeException("ComponentBinding installs a verifier on the components it is bound to. You cannot use this with a different verifier: "+inputVerifier);
            }
            if (multiVerifier == null) {
                multiVerifier = new MultiVerifier();
                ((JComponent)installOn).setInputVerifier(multiVerifier);
            }
            multiVerifier.addBinding(listener);
            textComponent.getDocument().addUndoableEditListener(editListener = new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    // Typing in the focused field is left to the verifier and to focus loss; edits
                    // made in code or through a shared document are written at once. A removal is
                    // written once the event is done, as replacing text removes before it inserts.
                    if (!textComponent.isFocusOwner()) { // fire the event only if the edit came from somewhere besides this component
                        if (e.getEdit() instanceof DocumentEvent && ((DocumentEvent) e.getEdit()).getType() == DocumentEvent.EventType.REMOVE)
                            SwingUtilities.invokeLater(() -> triggerSecondary(listener));
                        else
                            triggerSecondary(listener);
                    }
                }
            });
        } else if (installOn != null) {
            // The first add method the class has decides the single listener used. A JButton or
            // JComboBox gets an action listener, a JSlider or JSpinner a change listener, a JList
            // a list selection listener and a JTree a tree selection listener. A JTable, having
            // none of these, gets a listener on its selection model. A class with none of them
            // gets nothing and no error.
            try {
                try {
                    Method addActionMethod = installOn.getClass().getMethod("addActionListener", ActionListener.class);
                    ActionListener actionListener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            triggerSecondary(listener);
                        }
                    };
                    addActionMethod.invoke(installOn, actionListener);
                    this.actionListener = actionListener;
                } catch (NoSuchMethodException e) {
                        try {
                            Method addChangeMethod = installOn.getClass().getMethod("addChangeListener", ChangeListener.class);
                            ChangeListener changeListener = new ChangeListener() {
                                public void stateChanged(ChangeEvent e) {
                                    triggerSecondary(listener);
                                }
                            };
                            addChangeMethod.invoke(installOn, changeListener);
                            this.changeListener = changeListener;
                        } catch (NoSuchMethodException e1) {
                            try {
                                Method addListSelectionMethod = installOn.getClass().getMethod("addListSelectionListener", ListSelectionListener.class);
                                ListSelectionListener listListener = new ListSelectionListener() {
                                    public void valueChanged(ListSelectionEvent e) {
                                        // Events during a drag are skipped, so a drag selection
                                        // writes once when it settles.
                                        if (!e.getValueIsAdjusting())
                                            triggerSecondary(listener);
                                    }
                                };
                                addListSelectionMethod.invoke(installOn, listListener);
                                this.listListener = listListener;
                            } catch (NoSuchMethodException e2) {
                                try {
                                    Method addTreeSelectionMethod = installOn.getClass().getMethod("addTreeSelectionListener", TreeSelectionListener.class);
                                    TreeSelectionListener treeListener = new TreeSelectionListener() {
                                        public void valueChanged(TreeSelectionEvent e) {
                                            triggerSecondary(listener);
                                        }
                                    };
                                    addTreeSelectionMethod.invoke(installOn, treeListener);
                                    this.treeListener = treeListener;
                                } catch (NoSuchMethodException e3) {
                                    if (installOn instanceof JTable) {
                                        ListSelectionListener listModelListener = new ListSelectionListener() {
                                            public void valueChanged(ListSelectionEvent e) {
                                                // Unlike the list branch, this fires on every
                                                // selection model event, adjusting ones included.
                                                triggerSecondary(listener);
                                            }
                                        };
                                        ((JTable)installOn).getSelectionModel().addListSelectionListener(listModelListener);
                                        this.listModelListener = listModelListener;
                                    }
                                }
                            }
                        }
                    }
            } catch (Exception e) {
                // Failures of the reflective add calls, including exceptions thrown by the
                // component, surface as an unchecked exception.
                throw new RuntimeException("Could not add listener to component "+installOn, e);
            }
        }
    }

    /**
     * Removes whatever the install step stored on the secondary side, with the focus and document
     * listeners.
     */
    protected void removeListener(Method removeListenerMethod, Object installOn, PropertyDescriptor property, OneWayBinding listener) {
        super.removeListener(removeListenerMethod, installOn, property, listener);
        // As on install, the primary end needs nothing beyond the superclass removal.
        if (listener.isPrimary())
            return;

        // Each stored listener is removed through the matching remove method; the fields are not
        // reset afterwards.
        try {
            if (actionListener != null)
                installOn.getClass().getMethod("removeActionListener", ActionListener.class).invoke(installOn, actionListener);

            if (changeListener != null)
                installOn.getClass().getMethod("removeChangeListener", ChangeListener.class).invoke(installOn, changeListener);

            if (listListener != null)
                installOn.getClass().getMethod("removeListSelectionListener", ListSelectionListener.class).invoke(installOn, listListener);

             if (treeListener != null)
                installOn.getClass().getMethod("removeTreeSelectionListener", TreeSelectionListener.class).invoke(installOn, treeListener);

            if (listModelListener != null && installOn instanceof JTable)
               ((JTable)installOn).getSelectionModel().removeListSelectionListener(listModelListener);

            if (focusListener != null && installOn instanceof JComponent) {
                ((JComponent)installOn).removeFocusListener(focusListener);
                // Only this listener leaves the shared focus set, unlike the clear on focus loss.
                currentFocusBindings.remove(listener);
            }

            if (editListener != null && installOn instanceof JTextComponent)
                ((JTextComponent)installOn).getDocument().removeUndoableEditListener(editListener);

            // The verifier is removed with the last binding that shares it on this component.
            if (installOn instanceof JComponent && ((JComponent)installOn).getInputVerifier() instanceof MultiVerifier) {
                MultiVerifier multiVerifier = (MultiVerifier) ((JComponent)installOn).getInputVerifier();
                // Reads the nested class's set directly; once the set is empty the verifier is
                // taken off the component.
                multiVerifier.bindings.remove(listener);
                if (multiVerifier.bindings.isEmpty())
                    ((JComponent)installOn).setInputVerifier(null);
            }

        } catch (Exception e) {
            // Any failure is logged rather than thrown, so the removal steps after it in this try
            // block are skipped.
            log.log(Level.WARNING, "Could not remove listener from "+installOn+", even though adding the listener was successful. This will lead to a memory leak.", e);
        }
    }

    /**
     * Returns true when the write succeeded, or was skipped because this binding is already
     * writing. Returns false when the write threw ValueWriteException; the verifier passes that
     * false to Swing, which then keeps focus in the field.
     */
    private static boolean triggerSecondary(final OneWayBinding listener) {
        ComponentBinding binding = (ComponentBinding) listener.getBinding();
        // Writes set off by the write itself, such as document or selection events, find the flag
        // set and return true without writing.
        if (!binding.disableVerifier) {
            try {
                binding.disableVerifier = true; // prevents re-entrant triggering while the value is being written
                listener.trigger();
                return true;
            } catch (ValueWriteException e) {
                binding.handleWriteException(e);
                try {
                    // Focus is sent back to the component whose value was rejected; when the
                    // secondary end cannot be found the refocus is skipped.
                    Object component = binding.getSecondaryBindingEnd().getOriginObject();
                    if (component instanceof Component)
                        ((Component)component).requestFocus();
                    return false;
                } catch (BindingMissingException e1) {
                    return false;
                }
            } finally {
                // Reset in finally so a failed or thrown write does not block later triggers.
                binding.disableVerifier = false;
            }
        }
        return true;
    }

    /**
     * Logs the failure and reports it in a dialog parented on the bound component. The root frame
     * is used instead when the secondary origin is missing or not a Component. Subclasses can
     * override this to report differently.
     */
    protected void handleWriteException(ValueWriteException e) {
        log.log(Level.SEVERE, e.toString(), e);
        Component c = null;
        try {
            c = (Component)getSecondaryBindingEnd().getOriginObject();
        } catch (Exception e1) { }
        if (c == null)
            c = JOptionPane.getRootFrame();
        ExceptionUtils.reportAndLogException(Level.SEVERE, c, e.getMessage(), "Could not write value", e);
    }

    /**
     * Input verifier that lets several bindings on one text field share Swing's single verifier
     * slot.
     */
    private static class MultiVerifier extends InputVerifier {
        private Set<OneWayBinding> bindings = new HashSet<OneWayBinding>();
        void addBinding(OneWayBinding trigger) {
            bindings.add(trigger);
        }

        /**
         * Triggers every binding on the field without stopping at the first failure, and reports
         * false if any of them failed.
         */
        public boolean verify(JComponent input) {
            boolean result = true;
            for (OneWayBinding eachBinding : bindings) {
                if (!triggerSecondary(eachBinding))
                    result = false;
            }
            return result;
        }
    }

}
