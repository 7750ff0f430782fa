/*
 * Walks data blocks and feeds the type keys they reference into a reference sink. Object, array,
 * string and external blocks register their own types, external blocks also their targets, and
 * literal and pointer fields register their owning type, while array elements add nothing.
 */
package com.bravetor.soar.loader.immutables;

import com.bravetor.soar.loader.support.ReferenceSink;
import com.bravetor.soar.model.data.ArrayBlock;
import com.bravetor.soar.model.data.ExternalBlock;
import com.bravetor.soar.model.data.LiteralElement;
import com.bravetor.soar.model.data.BlockVisitor;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerElement;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.data.LiteralField;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;

public class ReferenceCollectingVisitor extends BlockVisitor {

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
	public void visitObject(ObjectBlock f) {
		// The base visit runs before this block's own type is registered.
		super.visitObject(f);
		registerType(f.getType());
	}

	@Override
	public void visitArray(ArrayBlock n) {
		super.visitArray(n);
		registerType(n.getType());
	}

	/**
	 * Arrays contribute only their element type, and only when it is a class element, so primitive
	 * arrays add nothing; any other reference is cast to a type key.
	 */
	private void registerType(TypeRef t) {

		if(t.isArray()) {
			ArrayType a = (ArrayType)t;
			if(a.hasClassElement()) {
				sink.add(a.getElementType());
			}
		}
		else {
			sink.add((TypeKey)t);
		}
	}

	@Override
	public void visitLiteralElement(LiteralElement n) {}

	@Override
	public void visitPointerElement(PointerElement p) {}

	@Override
	public void visitPointerField(PointerField e) {
		registerMember(e);
	}

	private void registerMember(FieldValue m) {

		// Fields with no owner are skipped.
		TypeKey binding = m.getOwner();
		if(binding != null) {
			registerType(binding);
		}
	}

	@Override
	public void visitString(StringBlock stringDef) {
		registerType(stringDef.getType());
	}

	@Override
	public void visitExternal(ExternalBlock classDef) {
		registerType(classDef.getType());
		// Registers both the block's own type and the type it targets.
		registerType(classDef.getTarget());
	}

	@Override
	public void visitLiteralField(LiteralField member) {
		registerMember(member);
	}
}
