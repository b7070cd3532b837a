package com.weldevex.jsdt.support.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.weldevex.jsdt.support.inference.model.LibraryDataTypes;
import com.weldevex.jsdt.support.inference.model.LibraryModelCache;

import java.util.Arrays;
import java.util.List;

import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.internal.compiler.CompilationResult;
import org.eclipse.wst.jsdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.wst.jsdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.wst.jsdt.internal.compiler.parser.Parser;
import org.eclipse.wst.jsdt.internal.compiler.problem.DefaultProblemFactory;
import org.eclipse.wst.jsdt.internal.compiler.problem.ProblemReporter;
import org.junit.jupiter.api.Test;

/** A contributor's Dojo-style engine on JavaScript parsed by JSDT's own parser. */
class AbstractInferenceEngineTest {

	/** The contributor's part: its names for the top-level type and its functions. */
	static class DojoEngine extends AbstractInferenceEngine {
		/**
		 * The engine only needs a provider to be set; the mock answers every call with Mockito's
		 * default value.
		 */
		DojoEngine() {
			inferenceProvider = mock(InferrenceProvider.class);
		}
		/**
		 * The engine recognizes calls such as dojo.declare and dojo.extend by these names.
		 */
		protected char[] getTopLevelType() { return "dojo".toCharArray(); } //$NON-NLS-1$
		protected char[] getExtendsStyleFunction() { return "extend".toCharArray(); } //$NON-NLS-1$
		protected char[] getDeclareStyleFunction() { return "declare".toCharArray(); } //$NON-NLS-1$
		protected char[] getProvideStyleFunction() { return "provide".toCharArray(); } //$NON-NLS-1$
		protected char[] getImportFunction() { return "require".toCharArray(); } //$NON-NLS-1$
	}

	private static CompilationUnitDeclaration infer(String source) {
		CompilerOptions options = new CompilerOptions();
		Parser parser = new Parser(new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				options, new DefaultProblemFactory()), false);
		CompilationUnit unit = new CompilationUnit(source.toCharArray(), "test.js", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		// Unit index 0 of 1 known unit, keeping up to 100 problems.
		CompilationUnitDeclaration declaration = parser.parse(unit, new CompilationResult(unit, 0, 1, 100));
		DojoEngine engine = new DojoEngine();
		// The engine is initialized, then given the parsed unit, and only then run.
		engine.initialize();
		engine.setCompilationUnit(declaration);
		engine.doInfer();
		return declaration;
	}

	private static List<String> methodNames(InferredType type) {
		// methods is a raw list, so each element is cast.
		return type.methods.stream().map(m -> new String(((InferredMethod) m).name)).toList();
	}

	@Test
	void declareAndExtendMakeTypesAndFillTheModelCache() {
		// Base has no superclass, Widget takes an array whose first entry becomes its superclass
		// and whose rest are mixins, Single has one superclass, and extend adds members to Widget
		// afterwards.
		CompilationUnitDeclaration unit = infer(
				"dojo.declare(\"j8.Base\", null, { baseAttr: 1, _hidden: 2, constructor: function(a) {}, run: function() {} });\n" //$NON-NLS-1$
				+ "dojo.declare(\"j8.Widget\", [j8.Base, j8.Mixin], { title: 'w', build: function() {} });\n" //$NON-NLS-1$
				+ "dojo.declare(\"j8.Single\", j8.Widget, { size: 3 });\n" //$NON-NLS-1$
				+ "dojo.extend(j8.Widget, { later: function() {}, extra: 5 });\n"); //$NON-NLS-1$

		InferredType base = unit.findInferredType("j8.Base".toCharArray()); //$NON-NLS-1$
		// Only function values become methods, in source order, and the one named "constructor" is
		// marked as the constructor.
		assertEquals(List.of("constructor", "run"), methodNames(base)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(((InferredMethod) base.methods.get(0)).isConstructor);
		assertFalse(((InferredMethod) base.methods.get(1)).isConstructor);

		InferredType widget = unit.findInferredType("j8.Widget".toCharArray()); //$NON-NLS-1$
		assertEquals("j8.Base", new String(widget.superClass.getName())); //$NON-NLS-1$
		// Methods added by extend join those from declare; only their presence is checked, not
		// their order.
		assertTrue(methodNames(widget).containsAll(List.of("build", "later")), methodNames(widget).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("j8.Widget", new String(unit.findInferredType("j8.Single".toCharArray()).superClass.getName())); //$NON-NLS-1$ //$NON-NLS-2$

		// The model cache is a single instance shared by every test, so each test uses its own
		// name prefix (j8, j9) to keep its types apart.
		LibraryModelCache cache = LibraryModelCache.getInstance();
		// The supertypes include the type itself and its mixins; only the first four names after
		// sorting are fixed.
		assertEquals(List.of("j8.Base", "j8.Mixin", "j8.Single", "j8.Widget"), sorted(cache.getAllSupertypes("j8.Single")).subList(0, 4)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The subtypes include the type itself.
		assertEquals(List.of("j8.Single", "j8.Widget"), sorted(cache.getAllSubtypes("j8.Widget"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// attributes over the whole hierarchy, functions and '_' names left out
		assertEquals(List.of("baseAttr", "extra", "size", "title"), sorted(cache.getFieldNames("j8.Single"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	void newFunctionAssignmentMakesAType() {
		// Assigning "new function" to a dotted name is enough to make a type.
		CompilationUnitDeclaration unit = infer("j8.Singleton = new function() { this.x = 1; };\n"); //$NON-NLS-1$
		assertNotNull(unit.findInferredType("j8.Singleton".toCharArray())); //$NON-NLS-1$
	}

	@Test
	void widgetTypesLeaveOutUnderscoreNames() {
		infer("dojo.declare(\"j9Button\", dijit._Widget, {});\n" //$NON-NLS-1$
				+ "dojo.declare(\"_j9Private\", dijit._Widget, {});\n"); //$NON-NLS-1$
		// Widget names come from the shared cache, filled by declares whose superclass is
		// dijit._Widget.
		List<String> widgets = Arrays.asList(LibraryDataTypes.WIDGET.getEnumeratedValues());
		assertTrue(widgets.contains("j9Button")); //$NON-NLS-1$
		// A widget whose name starts with '_' is kept out of the list.
		assertFalse(widgets.contains("_j9Private")); //$NON-NLS-1$
	}

	private static List<String> sorted(String[] values) {
		return Arrays.stream(values).sorted().toList();
	}
}
