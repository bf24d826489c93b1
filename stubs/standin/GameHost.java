// Stand-in host: the runner that does the game's part for the example and the tests. It loads a
// mod the way the loader does (mod bus, registry events in order, capabilities, payloads, client
// registrations, JEI plug-ins found by their annotation), then gives a server with an overworld
// and a nether, a player, and the client (its level copy, screens and frames), and advances ticks.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.CustomBlockOutlineRenderer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * Unlike a real game, the server and client halves live in one object with no network between
 * them: boot builds it once per JVM, and openScreen, clickMenuButton and tick hand menus, button
 * clicks and inventory contents straight across.
 */
public final class GameHost {
    private static @Nullable GameHost current;

    public final ModContainer container;
    public final Object mod;
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final ServerLevel level;
    public final ClientLevel clientLevel;
    public final ServerPlayer player;
    public final Player clientPlayer;
    public final Minecraft minecraft = Minecraft.getInstance();
    public final IGuiHandlerRegistration jeiHandlers = new IGuiHandlerRegistration();
    private final Map<Class<?>, BlockEntityRenderer<?, ?>> renderers = new LinkedHashMap<>();

    private GameHost(Class<?> modClass, Set<String> otherMods) {
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null) {
            throw new IllegalArgumentException(modClass + " is not a @Mod class");
        }
        List<String> loaded = new ArrayList<>(otherMods);
        loaded.add(annotation.value());
        ModList.set(Set.copyOf(loaded));
        FMLEnvironment.setDist(Dist.CLIENT);
        hostContent();
        Language.load(annotation.value());

        IEventBus modBus = BusBuilder.builder().build();
        modBus.addListener(RegisterCapabilitiesEvent.class, GameHost::hostCapabilities);
        container = new ModContainer(annotation.value());
        try {
            // Only a public constructor taking exactly (IEventBus, ModContainer) is accepted here,
            // whereas the real FML loader also accepts other combinations of those parameters and
            // Dist, including none.
            mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("The mod failed to construct", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("The mod has no (IEventBus, ModContainer) constructor", exception);
        }
        for (Registry<?> registry : BuiltInRegistries.LOADING_ORDER) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new BlockEntityTypeAddBlocksEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // JEI plug-ins are found only among classes under the mod class's package in its own code
        // source location, whereas JEI in the game discovers them across every loaded mod.
        for (Class<?> plugin : annotatedClasses(modClass, JeiPlugin.class)) {
            try {
                ((IModPlugin) plugin.getDeclaredConstructor().newInstance()).registerGuiHandlers(jeiHandlers);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot construct JEI plug-in " + plugin, exception);
            }
        }

        // Only the overworld and the nether are created, whereas a real server also has the end.
        levels.put(Level.OVERWORLD, new ServerLevel(Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(Level.NETHER));
        level = levels.get(Level.OVERWORLD);
        clientLevel = new ClientLevel(Level.OVERWORLD);
        level.setClient(clientLevel);
        player = new ServerPlayer(level, 0.5, 1, 0.5);
        clientPlayer = new Player(clientLevel, 0.5, 1, 0.5);
        player.setConnection(this::openScreen);
        ClientPacketDistributor.connect(player);
        minecraft.level = clientLevel;
        minecraft.player = clientPlayer;
        minecraft.gameMode = new MultiPlayerGameMode(this::clickMenuButton);
        Minecraft.FluidStateModelSet fluidModels = minecraft.getModelManager().getFluidStateModelSet();
        fluidModels.put(Fluids.WATER, new FluidModel(new FluidModel.Material(
                new TextureAtlasSprite(Identifier.withDefaultNamespace("block/water_flow"), 0.25F, 0.3125F, 0.5F, 0.5625F)),
                (fluidState, blockState, tintLevel, pos) -> 0xFF3F76E4));
        fluidModels.put(Fluids.LAVA, new FluidModel(new FluidModel.Material(
                new TextureAtlasSprite(Identifier.withDefaultNamespace("block/lava_flow"), 0.5F, 0.5625F, 0.5F, 0.5625F)), null));
    }

    /**
     * Loads the mod once per JVM; the other mod ids (such as "create") are reported as loaded.
     */
    public static synchronized GameHost boot(Class<?> modClass, String... otherMods) {
        if (current == null) {
            // Later calls return the first host and ignore their arguments, even a different mod
            // class.
            current = new GameHost(modClass, Set.of(otherMods));
        }
        return current;
    }

    private static void hostContent() {
        Language.put("block.minecraft.chest", "Chest");
        Language.put("block.minecraft.stone", "Stone");
        Language.put("fluid_type.minecraft.water", "Water");
        Language.put("fluid_type.minecraft.lava", "Lava");
        Language.put("container.inventory", "Inventory");
        // Reading a field of each holder registers the host's own blocks, fluids and items.
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Fluids.WATER);
        Objects.requireNonNull(Items.BUCKET);
    }

    private static void hostCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, ChestBlockEntity.TYPE, (chest, side) -> chest.items());
        event.registerItem(Capabilities.Fluid.ITEM, (stack, access) -> stack.getItem() instanceof BucketItem bucket
                && bucket.content() != Fluids.EMPTY ? bucketContents(bucket.content()) : null, Items.WATER_BUCKET, Items.LAVA_BUCKET);
    }

    /**
     * A filled bucket offers its 1000 mB, all or nothing; the bucket itself stays as it is.
     */
    private static ResourceHandler<FluidResource> bucketContents(Fluid fluid) {
        FluidResource content = FluidResource.of(fluid);
        return new ResourceHandler<>() {
            @Override
            public int size() {
                return 1;
            }

            @Override
            public FluidResource getResource(int index) {
                return content;
            }

            @Override
            public long getAmountAsLong(int index) {
                return 1000;
            }

            @Override
            public long getCapacityAsLong(int index, FluidResource resource) {
                return 1000;
            }

            @Override
            public boolean isValid(int index, FluidResource resource) {
                return resource.equals(content);
            }

            @Override
            public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
                return 0;
            }

            @Override
            public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
                return resource.equals(content) && amount >= 1000 ? 1000 : 0;
            }
        };
    }

    private static List<Class<?>> annotatedClasses(Class<?> anchor, Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Class<?>> found = new ArrayList<>();
        try {
            Path root = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path packageRoot = root.resolve(anchor.getPackageName().replace('.', '/'));
            try (Stream<Path> files = Files.walk(packageRoot)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                    Class<?> candidate = Class.forName(name, false, anchor.getClassLoader());
                    if (candidate.isAnnotationPresent(annotation)) {
                        found.add(candidate);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException | ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
        return found;
    }

    /**
     * The client side of a menu opened on the server: its own menu, built by the menu type from
     * the data sent, kept in step, and the screen registered for that type.
     */
    private void openScreen(AbstractContainerMenu serverMenu, net.minecraft.network.chat.Component title,
            net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        AbstractContainerMenu clientMenu = serverMenu.getType().create(serverMenu.containerId, clientPlayer.getInventory(), extraData);
        clientPlayer.containerMenu = clientMenu;
        serverMenu.setSynchronizer((menu, id, value) -> clientMenu.setData(id, value));
        minecraft.setScreen(MenuScreens.create(serverMenu.getType(), clientMenu, clientPlayer.getInventory(), title));
    }

    private void clickMenuButton(int containerId, int buttonId) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.clickMenuButton(player, buttonId)) {
            menu.broadcastChanges();
        }
    }

    public void place(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    public @Nullable BlockEntity blockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    /**
     * One game tick: each server level, the open menu's and the inventory's sync, then the
     * client's tick.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            levels.values().forEach(ServerLevel::tick);
            if (player.containerMenu != null) {
                player.containerMenu.broadcastChanges();
            }
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                clientPlayer.getInventory().setItem(slot, player.getInventory().getItem(slot).copy());
            }
            if (minecraft.screen != null) {
                minecraft.screen.tick();
            }
            // Only the Post phase of the client tick event is posted, whereas the game also posts
            // ClientTickEvent.Pre before the client tick.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /**
     * A right click on a block face, in the game's order: the block with the item, the block with
     * an empty hand, then the item. Crouching with something in hand skips the block.
     */
    public InteractionResult use(Player user, InteractionHand hand, BlockPos pos, Direction face) {
        Level userLevel = user.level();
        ItemStack stack = user.getItemInHand(hand);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        BlockState state = userLevel.getBlockState(pos);
        boolean skipBlock = user.isSecondaryUseActive() && (!user.getMainHandItem().isEmpty() || !user.getOffhandItem().isEmpty());
        if (!skipBlock) {
            InteractionResult result = state.useItemOn(stack, userLevel, user, hand, hit);
            if (result.consumesAction()) {
                return result;
            }
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(userLevel, user, hit);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(user, hand, hit));
    }

    public InteractionResult use(BlockPos pos, Direction face) {
        return use(player, InteractionHand.MAIN_HAND, pos, face);
    }

    /**
     * One frame of the block entity renderer registered for the client copy at this position.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SubmitNodeCollector renderFrame(BlockPos pos, Vec3 cameraPosition) {
        BlockEntity blockEntity = clientLevel.getBlockEntity(pos);
        BlockEntityRendererProvider provider = BlockEntityRenderers.get(blockEntity.getType());
        BlockEntityRenderer renderer = renderers.computeIfAbsent(blockEntity.getClass(),
                type -> provider.create(new BlockEntityRendererProvider.Context(new ItemModelResolver())));
        BlockEntityRenderState state = renderer.createRenderState();
        // The partial tick is fixed at zero and no crumbling overlay is passed, where the game
        // supplies the frame's own values.
        renderer.extractRenderState(blockEntity, state, 0.0F, cameraPosition, null);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        return collector;
    }

    /**
     * The targeted block's outline pass: every custom outline renderer that the extract event
     * added draws into the returned buffers.
     */
    public MultiBufferSource.BufferSource renderOutline(BlockPos pos, Direction face) {
        ExtractBlockOutlineRenderStateEvent event = NeoForge.EVENT_BUS.post(
                new ExtractBlockOutlineRenderStateEvent(clientLevel, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        for (CustomBlockOutlineRenderer renderer : event.getCustomRenderers()) {
            renderer.render(new BlockOutlineRenderState(pos), buffers, new PoseStack(), false, new LevelRenderState());
        }
        return buffers;
    }

    /**
     * Drags an item from JEI onto the open screen and drops it on the first target offered;
     * answers how many targets the screen offered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int jeiGhostDrop(ItemStack stack) {
        Screen screen = minecraft.screen;
        IGhostIngredientHandler handler = screen == null ? null : jeiHandlers.ghostHandlers.get(screen.getClass());
        if (handler == null) {
            return 0;
        }
        List<IGhostIngredientHandler.Target<ItemStack>> targets =
                handler.getTargetsTyped(screen, ITypedIngredient.of(VanillaTypes.ITEM_STACK, stack), true);
        if (!targets.isEmpty()) {
            targets.getFirst().accept(stack);
        }
        handler.onComplete();
        return targets.size();
    }
}
