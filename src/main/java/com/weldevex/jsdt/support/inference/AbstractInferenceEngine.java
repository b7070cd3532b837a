/*
 * Extends the JSDT inference engine so that calls on one library-defined top-level name create and
 * fill inferred types instead of being inferred normally. Subclasses supply that name and the
 * selector names; visit(IFunctionCall) sends matching calls to handlers for class declarations,
 * namespaces, imports and extensions, and endVisit pops the context that a declare call pushed.
 * Class declarations are handled in pass one, which records super types, members, constructors and
 * non-function attributes in the shared LibraryModelCache; extensions add members in pass two.
 * Private parts of the base engine (populateType and the current context's type) are reached
 * through reflection set up once in the constructor.
 */
package com.weldevex.jsdt.support.inference;

import com.weldevex.jsdt.support.inference.model.LibraryModelCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.wst.jsdt.core.ast.IAssignment;
import org.eclipse.wst.jsdt.core.ast.IExpression;
import org.eclipse.wst.jsdt.core.ast.IFunctionCall;
import org.eclipse.wst.jsdt.core.ast.IObjectLiteral;
import org.eclipse.wst.jsdt.core.compiler.CharOperation;
import org.eclipse.wst.jsdt.core.infer.InferEngine;
import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.internal.compiler.ast.ASTNode;
import org.eclipse.wst.jsdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.wst.jsdt.internal.compiler.ast.ArrayInitializer;
import org.eclipse.wst.jsdt.internal.compiler.ast.Assignment;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.ast.Expression;
import org.eclipse.wst.jsdt.internal.compiler.ast.FieldReference;
import org.eclipse.wst.jsdt.internal.compiler.ast.FunctionExpression;
import org.eclipse.wst.jsdt.internal.compiler.ast.Javadoc;
import org.eclipse.wst.jsdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.ast.ObjectLiteral;
import org.eclipse.wst.jsdt.internal.compiler.ast.ObjectLiteralField;
import org.eclipse.wst.jsdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.wst.jsdt.internal.compiler.ast.StringLiteral;

public abstract class AbstractInferenceEngine extends InferEngine {

	/**
	 * Name of the method that handleClassDeclaration flags as the constructor when it appears in a
	 * declared type's body.
	 */
	protected static final char[] CONSTRUCTOR = new char[] {
		'c', 'o', 'n', 's', 't', 'r', 'u', 'c', 't', 'o', 'r'	
	};	

	protected CompilationUnitDeclaration compUnit;
	/**
	 * Type of the class declaration being visited: set by handleClassDeclaration, given to untyped
	 * object literals in pass one, and cleared when the declare call ends.
	 */
	private InferredType currentDojoType;
	/**
	 * Base engine's populateType found by reflection; it stays null if none is declared, and
	 * populateType then does nothing.
	 */
	private Method populateTypeMethod;

	private Field currentContextTypeField;

	/**
	 * True when the found populateType takes three parameters, so a third argument of false must
	 * be passed.
	 */
	private boolean isWST301 = false;
	private Field currentContextField;
	
	public AbstractInferenceEngine() {
		/*
		 * populateType has a different signature in WST 3.0.1 (three parameters).
		 * Remember which variant is present so the right one can be invoked later.
		 */
		
		try {
			// Takes the first declared method named populateType; getDeclaredMethods includes
			// non-public methods, which is why setAccessible is needed.
			for (Method method : InferEngine.class.getDeclaredMethods()) {
				if ("populateType".equals(method.getName())) {
					method.setAccessible(true);
					isWST301 = method.getParameterTypes().length == 3;
					populateTypeMethod = method;
					break;
				}
			}
			
			currentContextField = InferEngine.class.getDeclaredField("currentContext");
			currentContextField.setAccessible(true);
			
			// The current type is held on the context object, so its field is looked up on the
			// context field's declared type rather than on the engine.
			currentContextTypeField = currentContextField.getType().getDeclaredField("currentType");
			currentContextTypeField.setAccessible(true);
		} catch (final Exception e) {
			// Lookup failures are only printed; a field left null turns setCurrentType and
			// getCurrentType into no-ops.
			e.printStackTrace();	
		}
	}
	
	@Override
	public void setCompilationUnit(final CompilationUnitDeclaration compilationUnit) {
		// Kept so the handlers can call findInferredType on the unit.
		this.compUnit = compilationUnit;
		super.setCompilationUnit(compilationUnit);
	}

	
	/**
	 * Prefers the name built from the expression; only when that yields null does a string
	 * literal's source text serve as the name.
	 */
	protected char[] getTypeName(IExpression argument) {
		char[] typeName = constructTypeName(argument);
		if (typeName == null) {
			if(argument instanceof StringLiteral) {
				StringLiteral literal = (StringLiteral) argument;
				typeName = literal.source();
			}
		}
		return typeName;
	}
	
	public boolean visit(IObjectLiteral literal) {
		// Only in pass one and only for literals with no type yet, so an object literal reached
		// while a declaration is current is inferred as the declared type.
		if (this.passNumber==1 && literal.getInferredType()==null && currentDojoType!=null) {
			literal.setInferredType(this.currentDojoType);
		}
		return super.visit(literal);
	}
	
	protected boolean isKnownType(char[] possibleTypeName) {
		// The top-level name counts as a known type even if the base engine does not know it.
		if (CharOperation.equals(possibleTypeName, getTopLevelType())) {
			return true;
		}
		return super.isKnownType(possibleTypeName);
	}	
	
	/**
	 * Calls on the top-level name are consumed here: returning false keeps the base engine from
	 * visiting them, whether or not a selector matched. Other calls go to the base engine.
	 */
	public boolean visit(IFunctionCall functionCall) {
        IExpression receiver = functionCall.getReceiver();
		
		if (receiver instanceof SingleNameReference && CharOperation.equals(getTopLevelType(), ((SingleNameReference)receiver).token)) {
			IExpression[] arguments = functionCall.getArguments();
			
			if (arguments!=null && arguments.length>0) {
				char[] selector = functionCall.getSelector();

				if (CharOperation.equals(getDeclareStyleFunction(), selector)) {
					// Pushed before the handler sets the current type, so the declaration gets its
					// own context; endVisit pops it under the same checks, keeping pushes and pops
					// paired.
					this.pushContext();
					// function declaration
					handleClassDeclaration(arguments);
				} else if (CharOperation.equals(getProvideStyleFunction(), selector)) {
					// namespace declaration
					handleNamespaceDeclaration((ASTNode) functionCall, arguments);
				} else if (CharOperation.equals(getImportFunction(), selector)) {
					// import declaration
					handleImport((ASTNode) functionCall, arguments);
				} else if (CharOperation.equals(getExtendsStyleFunction(), selector)) {
					// sth extends sth
					handleExtend(arguments);
				}
				
			}

			return false;
		} else {
			return super.visit(functionCall);
		}	
	}
	
	public void endVisit(IFunctionCall functionCall) {
		IExpression receiver = functionCall.getReceiver();
		
		if (receiver instanceof SingleNameReference && CharOperation.equals(getTopLevelType(), ((SingleNameReference)receiver).token)) {
			IExpression[] arguments = functionCall.getArguments();
			
			if (arguments!=null && arguments.length>0) {
				char[] selector = functionCall.getSelector();

				// Mirrors the checks in visit, so only a declare call that pushed a context pops
				// one.
				if (CharOperation.equals(getDeclareStyleFunction(), selector)) {
					this.popContext();
					// Cleared so object literals after the declaration are not given its type.
					this.currentDojoType = null;					
				}
				
			}

		}
		
		super.endVisit(functionCall);
	}	

	/**
	 * Arguments are name, parents and body. A type already in the unit is reused; otherwise one is
	 * added with its positions narrowed by one character at each end.
	 */
	protected void handleClassDeclaration(IExpression[] arguments) {
		IExpression typeArgument = arguments[0];
		char[] typeName = getTypeName(typeArgument);
		if (typeName!=null) {
			InferredType inferredType = compUnit.findInferredType(typeName);

			if (inferredType == null) {
				// no forward declaration
				inferredType = this.addType(typeName, true);
				// attach position information
				inferredType.updatePositions(typeArgument.sourceStart() + 1, typeArgument.sourceEnd() - 1);
			}
			
			this.setCurrentType(inferredType);
			this.currentDojoType = inferredType;
			
			// Super types and members are recorded only in the first pass; later passes only set
			// the current type.
			if (this.passNumber == 1) {
				// first pass
				if (arguments.length>1) {
					IExpression parentArguments = arguments[1];
					String typeNameString = new String(typeName);
					LibraryModelCache dojoModelCache = LibraryModelCache.getInstance();
					// For an array of parents only the first becomes superClass, but every named
					// parent is added to the cached hierarchy; for [A, B] superClass is A and both
					// A and B are recorded.
					if (parentArguments instanceof ArrayInitializer) {
						ArrayInitializer array = (ArrayInitializer) parentArguments;
						Expression[] parentReferences = array.expressions;
						if(parentReferences!=null && parentReferences.length>0) {
							char[] superTypeName = this.getTypeName(parentReferences[0]);
							if (superTypeName!=null) {
								inferredType.superClass = this.addType(superTypeName);	
							}
							for(int i=0;i<parentReferences.length;i++) {
								superTypeName = this.getTypeName(parentReferences[i]);
								if (superTypeName!=null) {
									dojoModelCache.addSuperHierarchy(typeNameString, (new String(superTypeName)));
								}								
							}
							
						}
					} else if (parentArguments instanceof FieldReference) {
						// A single dotted parent reference is both the superClass and the only
						// hierarchy entry.
						char[] superTypeName = this.getTypeName(parentArguments);
						if (superTypeName!=null) {
							inferredType.superClass = this.addType(superTypeName);
							dojoModelCache.addSuperHierarchy(typeNameString, (new String(superTypeName)));
						}						
					}
				}
				
				if (arguments.length>2) {
					IExpression body = arguments[2];
					
					if (body instanceof ObjectLiteral) {
						ObjectLiteral objectLit = (ObjectLiteral) body;						
						// Cleared before populating, so the literal keeps no type set earlier,
						// such as one given by visit(IObjectLiteral).
						objectLit.inferredType = null;
						this.populateType(inferredType, objectLit);	
						
						ArrayList methods = inferredType.methods;
						if (methods!=null) {
							Iterator methodIterator = methods.iterator();
							while(methodIterator.hasNext()) {
								InferredMethod method = (InferredMethod) methodIterator.next();
								// A method named constructor is flagged as the type's constructor,
								// and every method's function declaration is tied back to the
								// type.
								if (CharOperation.equals(CONSTRUCTOR, method.name)) {
									method.isConstructor = true;
								}
								method.getFunctionDeclaration().setInferredType(inferredType);
							}
						}
						
						// Non-function fields of the body are cached as the type's attributes.
						cacheTypeAttributes(typeName, objectLit);
					}
				}
			}			
		}
	}
	
	protected void handleNamespaceDeclaration(ASTNode declarationNode, IExpression[] arguments) {
		// to be overridden
	}	

	protected void handleImport(ASTNode declarationNode, IExpression[] arguments) {
		// to be overridden
	}

	protected void handleExtend(IExpression[] arguments) {
		// Only the two-argument form, and only in pass two, when types added in pass one can be
		// found; an unknown target type is ignored.
		if (arguments.length==2 && this.passNumber==2) {
			// second pass
			IExpression typeArgument = arguments[0];
			InferredType inferredType = null;
			
			char[] possibleTypeName = this.constructTypeName(typeArgument);
			if(possibleTypeName!=null) {
				inferredType = this.compUnit.findInferredType(possibleTypeName);
				if(inferredType!=null) {
					IExpression objectArgument = arguments[1];
					
					if (objectArgument instanceof ObjectLiteral) {
						ObjectLiteral objectLit = (ObjectLiteral) objectArgument;
						objectLit.inferredType = null;				
						this.populateType(inferredType, objectLit);

						cacheTypeAttributes(possibleTypeName, objectLit);						
					} 
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.wst.jsdt.core.infer.InferEngine#handleFunctionExpressionAssignment(org.eclipse.wst.jsdt.internal.compiler.ast.Assignment)
	 */
	protected boolean handleFunctionExpressionAssignment(IAssignment iAssignment) {
		Assignment assignment = (Assignment) iAssignment;
		FunctionExpression functionExpression = null;
		// Only assignments of an allocation whose member is a function expression add a type here;
		// every assignment still goes to the base engine afterwards.
		if (assignment.expression instanceof AllocationExpression) {
			functionExpression = (FunctionExpression) ((AllocationExpression) assignment.expression).member;
			MethodDeclaration methodDeclaration = functionExpression.methodDeclaration;
			
			char[] possibleTypeName = this.constructTypeName(assignment.lhs);
			InferredType type = null;
			
			if (possibleTypeName != null) {
				type = this.compUnit.findInferredType(possibleTypeName);
				// A JSDoc constructor tag makes a new type that handleJSDocConstructor fills;
				// otherwise a plain type is still added when none exists for the name.
				if (type == null && methodDeclaration.getJsDoc() != null && ((Javadoc) methodDeclaration.getJsDoc()).isConstructor) {
					type = this.addType(possibleTypeName, true);
					handleJSDocConstructor(type, methodDeclaration, assignment.sourceStart);
				}
						
				if (type == null) {
					type = this.addType(possibleTypeName, true);
				}
			}						
		}
		
		return super.handleFunctionExpressionAssignment(assignment);
	}
	
	/**
	 * Bridges the two populateType signatures through reflection; failures are printed and the
	 * type is left as it was.
	 */
	protected void populateType(InferredType inferredType, ObjectLiteral objectLiteral) {
		try {
			if (populateTypeMethod != null) {
				if (isWST301) {
					populateTypeMethod.invoke(this, inferredType, objectLiteral, false);					
				} else {
					populateTypeMethod.invoke(this, inferredType, objectLiteral);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	/**
	 * The context object is read at each call, so the type goes to whichever context is current,
	 * such as one just pushed.
	 */
	protected void setCurrentType(InferredType inferredType) {
		if (currentContextTypeField != null) {
			try {
				currentContextTypeField.set(currentContextField.get(this), inferredType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the reflective fields were not found or the read fails.
	 */
	protected InferredType getCurrentType() {
		if (currentContextTypeField != null) {
			try {
				return (InferredType) currentContextTypeField.get(currentContextField.get(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}	
	
	/**
	 * Collects fields whose key is a plain identifier and whose value is not a function; {a: 1, b:
	 * function(){}} yields [a]. Nothing is cached when the list is empty.
	 */
	private void cacheTypeAttributes(char[] typeName,
			ObjectLiteral objectLit) {
		List<String> attributes = new LinkedList<String>();
		if (objectLit.fields!=null) {
			for(ObjectLiteralField field : objectLit.fields) {
				if(field.fieldName instanceof SingleNameReference && !(field.initializer instanceof FunctionExpression)) {
					attributes.add(new String(((SingleNameReference)field.fieldName).token));
				}
			}
			
			if(attributes.size()>0) {
				LibraryModelCache dojoModelCache = LibraryModelCache.getInstance();
				dojoModelCache.addTypeAttributes(new String(typeName), attributes);
			}
		}
	}

	/**
	 * Name of the top-level object whose calls are intercepted.
	 */
	abstract protected char[] getTopLevelType();
	/**
	 * Selector names for the extend, declare, provide and import calls that visit recognises.
	 */
	abstract protected char[] getExtendsStyleFunction();
	abstract protected char[] getDeclareStyleFunction();
	abstract protected char[] getProvideStyleFunction();
	abstract protected char[] getImportFunction();	

	/**
	 * Removes one matching pair of single or double quotes: 'a.B' becomes a.B and "" becomes an
	 * empty array, while a lone or mismatched quote is returned unchanged. The array must not be
	 * null.
	 */
	protected static char[] stripQuotes(char[] name) {
		if (name.length>1 
				&& ((name[0] == '\'' && name[name.length-1] == '\'') || 
						(name[0] == '"' && name[name.length-1] == '"'))) {
			char[] tmp = new char[name.length-2];
			System.arraycopy(name, 1, tmp, 0, name.length-2);
			return tmp;
		}
		return name;
	}	
}
