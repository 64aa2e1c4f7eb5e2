package talletix.system.s60A7E23A944C4BA20464D9F1116FB0CB;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeSystemHolderTest {
	// Reading the field loads the schema runtime's type system by name.
	@Test
	void loadsTypeSystem() {
		assertEquals("com.bea.xbean.schema.SchemaTypeSystemImpl", TypeSystemHolder.typeSystem.getClass().getName());
	}
}
