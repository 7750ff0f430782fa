package com.bravetor.soar.loader.immutables;

import com.bravetor.soar.loader.support.ReferenceSink;
import com.bravetor.soar.model.data.ArrayDef;
import com.bravetor.soar.model.data.ClassDef;
import com.bravetor.soar.model.data.DefinitionNode;
import com.bravetor.soar.model.data.ElemDef;
import com.bravetor.soar.model.data.ElementVisitor;
import com.bravetor.soar.model.data.Member;
import com.bravetor.soar.model.data.ObjectDef;
import com.bravetor.soar.model.data.RefElemDef;
import com.bravetor.soar.model.data.RefMember;
import com.bravetor.soar.model.data.StringDef;
import com.bravetor.soar.model.data.ValueMember;
import com.bravetor.soar.model.types.ArrayRef;
import com.bravetor.soar.model.types.Binding;
import com.bravetor.soar.model.types.ConstantKey;

public class ReferenceCollectingVisitor extends ElementVisitor {

	private final ReferenceSink sink; /* The referenced name sink. */

	/*
	 * Instantiation.
	 */

	/*
	 * Instantiate a visitor for the specified reference sink.
	 */
	public ReferenceCollectingVisitor(ReferenceSink sink) {
		this.sink = sink;
	}

	/*
	 * Scanning.
	 */

	@Override
	public void visit(DefinitionNode n) {}

	@Override
	public void visit(ObjectDef f) {
		super.visit(f);
		registerType(f.getType());
	}

	@Override
	public void visit(ArrayDef n) {
		super.visit(n);
		registerType(n.getType());
	}

	private void registerType(ConstantKey t) {

		if(t.isArray()) {
			ArrayRef a = (ArrayRef)t;
			if(a.hasBinding()) {
				sink.add(a.getBinding());
			}
		}
		else {
			sink.add((Binding)t);
		}
	}

	@Override
	public void visit(ElemDef n) {}

	@Override
	public void visit(RefElemDef p) {}

	@Override
	public void visit(RefMember e) {
		registerMember(e);
	}

	private void registerMember(Member m) {

		Binding binding = m.getBinding();
		if(binding != null) {
			registerType(binding);
		}
	}

	@Override
	public void visit(StringDef stringDef) {
		registerType(stringDef.getType());
	}

	@Override
	public void visit(ClassDef classDef) {
		registerType(classDef.getType());
		registerType(classDef.getReferencedType());
	}

	@Override
	public void visit(ValueMember member) {
		registerMember(member);
	}
}
