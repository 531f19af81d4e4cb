// Storage part of the vCenter stand-in (see main.go): software iSCSI HBA, discovery, NFS and VMFS
// datastores.
package main

import (
	"crypto/rand"
	"encoding/json"
	"fmt"
	"net"
	"net/http"
	"net/url"
	"os"
	"sort"
	"strconv"
	"strings"
	"sync"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

const hbaDevice = "vmhba65"

var (
	mu        sync.Mutex                        // guards all the stand-in's own state
	storages  = map[string]*hostStorage{}       // host moref value → its storage system
	lastSeen  = map[string][]discoveredTarget{} // "addr:port iqn" → last discovery answer
	unmounted = map[string]bool{}               // host moref value + "|" + naa: removed by RemoveDatastore
	web       = &http.Client{Timeout: 3 * time.Second}
)

type discoveredTarget struct {
	Name string `json:"name"`
	Luns []struct {
		Lun  *int32 `json:"lun"`
		Naa  string `json:"naa"`
		Size int64  `json:"size"`
	} `json:"luns"`
}

type hostStorage struct {
	simulator.HostStorageSystem
	hba   *types.HostInternetScsiHba
	disks map[string]*types.HostScsiDisk // canonical name (naa.<naa>) → disk seen over iSCSI
}

type hostDatastores struct {
	simulator.HostDatastoreSystem
	st *hostStorage
}

// setupStorage replaces each host's storage and datastore systems by the stand-in's.
func setupStorage() {
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		orig := simulator.Map.Get(*h.ConfigManager.StorageSystem).(*simulator.HostStorageSystem)
		st := &hostStorage{HostStorageSystem: *orig, disks: map[string]*types.HostScsiDisk{}}
		st.StorageDeviceInfo = h.Config.StorageDevice // one copy, seen as host config too
		iqn := "iqn.1998-01.com.vmware:" + strings.ReplaceAll(strings.ToLower(h.Name), "_", "-")
		st.hba = &types.HostInternetScsiHba{
			HostHostBusAdapter: types.HostHostBusAdapter{Key: "key-vim.host.InternetScsiHba-" + hbaDevice,
				Device: hbaDevice, Status: "online", Model: "iSCSI Software Adapter", Driver: "iscsi_vmk"},
			IsSoftwareBased:            true,
			DiscoveryCapabilities:      types.HostInternetScsiHbaDiscoveryCapabilities{StaticTargetDiscoverySettable: false, SendTargetsDiscoverySettable: false},
			DiscoveryProperties:        types.HostInternetScsiHbaDiscoveryProperties{StaticTargetDiscoveryEnabled: true, SendTargetsDiscoveryEnabled: true},
			AuthenticationCapabilities: types.HostInternetScsiHbaAuthenticationCapabilities{ChapAuthSettable: true},
			AuthenticationProperties:   types.HostInternetScsiHbaAuthenticationProperties{ChapAuthEnabled: false},
			IScsiName:                  iqn,
		}
		sd := st.StorageDeviceInfo
		sd.HostBusAdapter = append(sd.HostBusAdapter, st.hba)
		storages[h.Self.Value] = st
		st.rebuild(nil, nil)
		simulator.Map.Put(st)
		od := simulator.Map.Get(*h.ConfigManager.DatastoreSystem).(*simulator.HostDatastoreSystem)
		simulator.Map.Put(&hostDatastores{HostDatastoreSystem: *od, st: st})
	}
}

func fault(msg string, f types.BaseMethodFault) *soap.Fault { return simulator.Fault(msg, f) }

func port(p int32) int32 {
	if p == 0 {
		return 3260
	}
	return p
}

// hbaCall runs f on the iSCSI HBA under the locks, or gives NotFound for another device.
func (s *hostStorage) hbaCall(ctx *simulator.Context, dev string, f func()) *soap.Fault {
	mu.Lock()
	defer mu.Unlock()
	if dev != hbaDevice {
		return fault("no iSCSI HBA "+dev, &types.NotFound{})
	}
	ctx.WithLock(s.Host, f)
	return nil
}

func sameStatic(a, b types.HostInternetScsiHbaStaticTarget) bool {
	return a.Address == b.Address && port(a.Port) == port(b.Port) && a.IScsiName == b.IScsiName
}

func (s *hostStorage) AddInternetScsiSendTargets(ctx *simulator.Context, req *types.AddInternetScsiSendTargets) soap.HasFault {
	return &methods.AddInternetScsiSendTargetsBody{Res: &types.AddInternetScsiSendTargetsResponse{},
		Fault_: s.hbaCall(ctx, req.IScsiHbaDevice, func() {
		next:
			for _, t := range req.Targets {
				for _, o := range s.hba.ConfiguredSendTarget {
					if o.Address == t.Address && o.Port == port(t.Port) {
						continue next
					}
				}
				t.Port = port(t.Port)
				s.hba.ConfiguredSendTarget = append(s.hba.ConfiguredSendTarget, t)
			}
		})}
}

func (s *hostStorage) AddInternetScsiStaticTargets(ctx *simulator.Context, req *types.AddInternetScsiStaticTargets) soap.HasFault {
	return &methods.AddInternetScsiStaticTargetsBody{Res: &types.AddInternetScsiStaticTargetsResponse{},
		Fault_: s.hbaCall(ctx, req.IScsiHbaDevice, func() {
		next:
			for _, t := range req.Targets {
				for _, o := range s.hba.ConfiguredStaticTarget {
					if sameStatic(o, t) {
						continue next
					}
				}
				t.Port, t.DiscoveryMethod, t.Parent = port(t.Port), "staticMethod", ""
				s.hba.ConfiguredStaticTarget = append(s.hba.ConfiguredStaticTarget, t)
			}
		})}
}

func (s *hostStorage) RemoveInternetScsiStaticTargets(ctx *simulator.Context, req *types.RemoveInternetScsiStaticTargets) soap.HasFault {
	return &methods.RemoveInternetScsiStaticTargetsBody{Res: &types.RemoveInternetScsiStaticTargetsResponse{},
		Fault_: s.hbaCall(ctx, req.IScsiHbaDevice, func() {
			var keep []types.HostInternetScsiHbaStaticTarget
		next:
			for _, o := range s.hba.ConfiguredStaticTarget {
				for _, t := range req.Targets {
					if sameStatic(o, t) {
						continue next
					}
				}
				keep = append(keep, o)
			}
			s.hba.ConfiguredStaticTarget = keep
		})}
}

func (s *hostStorage) RescanHba(ctx *simulator.Context, req *types.RescanHba) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	if req.HbaDevice == hbaDevice {
		s.rescan(ctx)
	}
	return &methods.RescanHbaBody{Res: &types.RescanHbaResponse{}}
}

func (s *hostStorage) RescanAllHba(ctx *simulator.Context, _ *types.RescanAllHba) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	s.rescan(ctx)
	return &methods.RescanAllHbaBody{Res: &types.RescanAllHbaResponse{}}
}

func (s *hostStorage) RescanVmfs(ctx *simulator.Context, _ *types.RescanVmfs) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	s.rescan(ctx)
	dss := simulator.Map.Get(*s.Host.ConfigManager.DatastoreSystem).(*hostDatastores)
	for _, d := range vmfsDatastores() {
		naa := d.Info.(*types.VmfsDatastoreInfo).Vmfs.Extent[0].DiskName
		mounted := mountedOn(d, s.Host.Self)
		seen := s.disks[naa] != nil
		if seen && !mounted && !unmounted[s.Host.Self.Value+"|"+naa] {
			attach(ctx, d, dss, true)
		} else if !seen && mounted {
			detach(ctx, d, dss)
		}
	}
	return &methods.RescanVmfsBody{Res: &types.RescanVmfsResponse{}}
}

// discover asks addr:port for the targets the initiator iqn may reach; on failure it gives what
// that address said last.
func discover(addr string, p int32, iqn string) []discoveredTarget {
	key := net.JoinHostPort(addr, strconv.Itoa(int(p)))
	var ans struct {
		Targets []discoveredTarget `json:"targets"`
	}
	res, err := web.Get("http://" + key + "/?initiator=" + url.QueryEscape(iqn))
	if err == nil {
		if res.StatusCode == http.StatusOK && json.NewDecoder(res.Body).Decode(&ans) == nil {
			lastSeen[key+" "+iqn] = ans.Targets
		}
		res.Body.Close()
	}
	return lastSeen[key+" "+iqn]
}

type lunPath struct {
	target int
	lun    int32
}

// rescan refreshes the HBA's discovered static targets and the host's iSCSI disks.
func (s *hostStorage) rescan(ctx *simulator.Context) {
	hba := s.hba
	var statics []types.HostInternetScsiHbaStaticTarget
	for _, t := range hba.ConfiguredStaticTarget {
		if t.DiscoveryMethod != "sendTargetMethod" {
			statics = append(statics, t)
		}
	}
	answers := map[string][]discoveredTarget{}
	ask := func(a string, p int32) []discoveredTarget {
		k := net.JoinHostPort(a, strconv.Itoa(int(p)))
		if _, ok := answers[k]; !ok {
			answers[k] = discover(a, p, hba.IScsiName)
		}
		return answers[k]
	}
	for _, st := range hba.ConfiguredSendTarget {
	next:
		for _, t := range ask(st.Address, port(st.Port)) {
			for _, o := range statics {
				if o.Address == st.Address && o.Port == port(st.Port) && o.IScsiName == t.Name {
					continue next
				}
			}
			statics = append(statics, types.HostInternetScsiHbaStaticTarget{Address: st.Address, Port: port(st.Port),
				IScsiName: t.Name, DiscoveryMethod: "sendTargetMethod", Parent: net.JoinHostPort(st.Address, strconv.Itoa(int(port(st.Port))))})
		}
	}
	sizes := map[string]int64{}
	paths := map[string][]lunPath{}
	for i, st := range statics {
		for _, t := range ask(st.Address, port(st.Port)) {
			if t.Name != st.IScsiName {
				continue
			}
			for j, l := range t.Luns {
				naa := "naa." + strings.ToLower(strings.TrimPrefix(l.Naa, "0x"))
				id := int32(j)
				if l.Lun != nil {
					id = *l.Lun
				}
				sizes[naa] = l.Size
				paths[naa] = append(paths[naa], lunPath{i, id})
			}
		}
	}
	ctx.WithLock(s.Host, func() {
		hba.ConfiguredStaticTarget = statics
		s.rebuild(sizes, paths)
	})
}

// rebuild puts the iSCSI disks, their topology and multipath entries into the storage device info.
func (s *hostStorage) rebuild(sizes map[string]int64, paths map[string][]lunPath) {
	sd, hba := s.StorageDeviceInfo, s.hba
	ours := map[string]bool{}
	for _, d := range s.disks {
		ours[d.Key] = true
	}
	var luns []types.BaseScsiLun
	for _, l := range sd.ScsiLun {
		if !ours[l.GetScsiLun().Key] {
			luns = append(luns, l)
		}
	}
	var lus []types.HostMultipathInfoLogicalUnit
	for _, lu := range sd.MultipathInfo.Lun {
		if !ours[lu.Lun] {
			lus = append(lus, lu)
		}
	}
	var adapters []types.HostScsiTopologyInterface
	for _, a := range sd.ScsiTopology.Adapter {
		if a.Adapter != hba.Key {
			adapters = append(adapters, a)
		}
	}
	iface := types.HostScsiTopologyInterface{Key: "key-vim.host.ScsiTopology.Interface-" + hbaDevice, Adapter: hba.Key}
	for i, st := range hba.ConfiguredStaticTarget {
		iface.Target = append(iface.Target, types.HostScsiTopologyTarget{
			Key: fmt.Sprintf("key-vim.host.ScsiTopology.Target-%s:0:%d", hbaDevice, i), Target: int32(i),
			Transport: transport(st)})
	}
	s.disks = map[string]*types.HostScsiDisk{}
	var names []string
	for naa := range sizes {
		names = append(names, naa)
	}
	sort.Strings(names)
	for _, naa := range names {
		id := "02000000" + strings.TrimPrefix(naa, "naa.") + "6953435349"
		d := &types.HostScsiDisk{
			ScsiLun: types.ScsiLun{
				HostDevice: types.HostDevice{DeviceName: "/vmfs/devices/disks/" + naa, DeviceType: "disk"},
				Key:        "key-vim.host.ScsiDisk-" + id, Uuid: id, CanonicalName: naa,
				Descriptor:  []types.ScsiLunDescriptor{{Quality: "highQuality", Id: naa}},
				DisplayName: "TrueNAS iSCSI Disk (" + naa + ")", LunType: "disk", Vendor: "TrueNAS", Model: "iSCSI Disk",
				Revision: "0123", ScsiLevel: 6, SerialNumber: strings.TrimPrefix(naa, "naa."), QueueDepth: 128,
				OperationalState: []string{"ok"}, VStorageSupport: "vStorageSupported",
			},
			Capacity:   types.HostDiskDimensionsLba{BlockSize: 512, Block: sizes[naa] / 512},
			DevicePath: "/vmfs/devices/disks/" + naa, Ssd: types.NewBool(true), LocalDisk: types.NewBool(false),
		}
		s.disks[naa] = d
		luns = append(luns, d)
		lu := types.HostMultipathInfoLogicalUnit{Key: "key-vim.host.MultipathInfo.LogicalUnit-" + id, Id: id, Lun: d.Key,
			Policy:                 &types.HostMultipathInfoLogicalUnitPolicy{Policy: "VMW_PSP_RR"},
			StorageArrayTypePolicy: &types.HostMultipathInfoLogicalUnitStorageArrayTypePolicy{Policy: "VMW_SATP_ALUA"}}
		for _, p := range paths[naa] {
			name := fmt.Sprintf("%s:C0:T%d:L%d", hbaDevice, p.target, p.lun)
			iface.Target[p.target].Lun = append(iface.Target[p.target].Lun, types.HostScsiTopologyLun{
				Key: fmt.Sprintf("key-vim.host.ScsiTopology.Lun-%s-%d", id, p.target), Lun: p.lun, ScsiLun: d.Key})
			lu.Path = append(lu.Path, types.HostMultipathInfoPath{Key: "key-vim.host.MultipathInfo.Path-" + name, Name: name,
				PathState: "active", State: "active", IsWorkingPath: types.NewBool(true), Adapter: hba.Key, Lun: lu.Key,
				Transport: transport(hba.ConfiguredStaticTarget[p.target])})
		}
		lus = append(lus, lu)
	}
	sd.ScsiLun, sd.MultipathInfo.Lun, sd.ScsiTopology.Adapter = luns, lus, append(adapters, iface)
}

func transport(t types.HostInternetScsiHbaStaticTarget) *types.HostInternetScsiTargetTransport {
	return &types.HostInternetScsiTargetTransport{IScsiName: t.IScsiName,
		Address: []string{net.JoinHostPort(t.Address, strconv.Itoa(int(t.Port)))}}
}

// --- datastores ---

func vmfsDatastores() []*simulator.Datastore {
	var list []*simulator.Datastore
	for _, e := range simulator.Map.All("Datastore") {
		if d, ok := e.(*simulator.Datastore); ok {
			if _, ok := d.Info.(*types.VmfsDatastoreInfo); ok {
				list = append(list, d)
			}
		}
	}
	return list
}

func vmfsOn(naa string) *simulator.Datastore {
	for _, d := range vmfsDatastores() {
		if d.Info.(*types.VmfsDatastoreInfo).Vmfs.Extent[0].DiskName == naa {
			return d
		}
	}
	return nil
}

func mountedOn(d *simulator.Datastore, host types.ManagedObjectReference) bool {
	for _, m := range d.Host {
		if m.Key == host {
			return true
		}
	}
	return false
}

// computeResource gives the host's (cluster) compute resource and its datastore list.
func computeResource(h *mo.HostSystem) (mo.Reference, *[]types.ManagedObjectReference) {
	switch p := simulator.Map.Get(*h.Parent).(type) {
	case *mo.ComputeResource:
		return p, &p.Datastore
	case *simulator.ClusterComputeResource:
		return p, &p.Datastore
	}
	return nil, nil
}

func without(refs []types.ManagedObjectReference, ref types.ManagedObjectReference) []types.ManagedObjectReference {
	var out []types.ManagedObjectReference
	for _, r := range refs {
		if r != ref {
			out = append(out, r)
		}
	}
	return out
}

// attach mounts d on the datastore system's host; lists also adds it to the host's lists.
func attach(ctx *simulator.Context, d *simulator.Datastore, dss *hostDatastores, lists bool) {
	h := dss.Host
	path := "/vmfs/volumes/" + d.Name
	if v, ok := d.Info.(*types.VmfsDatastoreInfo); ok {
		path = "/vmfs/volumes/" + v.Vmfs.Uuid
	}
	ctx.WithLock(d, func() {
		d.Host = append(d.Host, types.DatastoreHostMount{Key: h.Self, MountInfo: types.HostMountInfo{Path: path,
			AccessMode: string(types.HostMountModeReadWrite), Mounted: types.NewBool(true), Accessible: types.NewBool(true)}})
		d.Summary.MultipleHostAccess = types.NewBool(len(d.Host) > 1)
	})
	if lists {
		ctx.WithLock(dss, func() { dss.Datastore = append(without(dss.Datastore, d.Self), d.Self) })
		ctx.WithLock(h, func() { h.Datastore = append([]types.ManagedObjectReference(nil), dss.Datastore...) })
		if cr, list := computeResource(h); cr != nil {
			simulator.Map.AddReference(cr, list, d.Self)
		}
	}
}

// detach unmounts d from the datastore system's host and removes d when it is mounted nowhere.
func detach(ctx *simulator.Context, d *simulator.Datastore, dss *hostDatastores) {
	h := dss.Host
	ctx.WithLock(d, func() {
		var keep []types.DatastoreHostMount
		for _, m := range d.Host {
			if m.Key != h.Self {
				keep = append(keep, m)
			}
		}
		d.Host = keep
		d.Summary.MultipleHostAccess = types.NewBool(len(d.Host) > 1)
	})
	ctx.WithLock(dss, func() { dss.Datastore = without(dss.Datastore, d.Self) })
	ctx.WithLock(h, func() { h.Datastore = append([]types.ManagedObjectReference(nil), dss.Datastore...) })
	if cr, list := computeResource(h); cr != nil {
		still := false
		for _, m := range d.Host {
			if other, ok := simulator.Map.Get(m.Key).(*simulator.HostSystem); ok && *other.Parent == *h.Parent {
				still = true
			}
		}
		if !still {
			simulator.Map.RemoveReference(cr, list, d.Self)
		}
	}
	if len(d.Host) == 0 {
		d.DestroyTask(ctx, &types.Destroy_Task{This: d.Self})
		if _, ok := d.Info.(*types.VmfsDatastoreInfo); ok {
			_ = os.RemoveAll(d.Info.GetDatastoreInfo().Url)
		}
	}
}

func datastoreNamed(name string) *simulator.Datastore {
	for _, e := range simulator.Map.All("Datastore") {
		if d, ok := e.(*simulator.Datastore); ok && d.Name == name {
			return d
		}
	}
	return nil
}

func (w *hostDatastores) CreateNasDatastore(ctx *simulator.Context, req *types.CreateNasDatastore) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.CreateNasDatastoreBody{}
	spec := &req.Spec
	name := spec.LocalPath
	if name == "" || name == "." || name == ".." || strings.ContainsAny(name, "/\\") {
		body.Fault_ = fault("bad localPath "+name, &types.InvalidArgument{InvalidProperty: "spec.localPath"})
		return body
	}
	typ := strings.ToUpper(spec.Type)
	if typ == "" {
		typ = "NFS"
	}
	if d := datastoreNamed(name); d != nil {
		nas, ok := d.Info.(*types.NasDatastoreInfo)
		if !ok || nas.Nas.RemoteHost != spec.RemoteHost || nas.Nas.RemotePath != spec.RemotePath || mountedOn(d, w.Host.Self) {
			body.Fault_ = fault("datastore "+name+" exists", &types.DuplicateName{Name: name, Object: d.Self})
			return body
		}
		attach(ctx, d, w, true) // the same NFS export, mounted on one more host
		body.Res = &types.CreateNasDatastoreResponse{Returnval: d.Self}
		return body
	}
	if err := os.MkdirAll(name, 0755); err != nil {
		body.Fault_ = fault(err.Error(), &types.PlatformConfigFault{Text: err.Error()})
		return body
	}
	res := w.HostDatastoreSystem.CreateNasDatastore(ctx, req).(*methods.CreateNasDatastoreBody)
	if res.Fault_ != nil {
		return res
	}
	d := simulator.Map.Get(res.Res.Returnval).(*simulator.Datastore)
	d.Summary.Type = typ
	d.Info.(*types.NasDatastoreInfo).Nas.Type = typ
	d.Info.(*types.NasDatastoreInfo).Nas.RemoteHostNames = spec.RemoteHostNames
	attach(ctx, d, w, false)
	return res
}

func (w *hostDatastores) RemoveDatastore(ctx *simulator.Context, req *types.RemoveDatastore) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.RemoveDatastoreBody{}
	d, ok := simulator.Map.Get(req.Datastore).(*simulator.Datastore)
	if !ok || !mountedOn(d, w.Host.Self) {
		body.Fault_ = fault("datastore not mounted on this host", &types.NotFound{})
		return body
	}
	if len(d.Vm) > 0 {
		body.Fault_ = fault("datastore in use", &types.ResourceInUse{Type: "Datastore", Name: d.Name})
		return body
	}
	if v, ok := d.Info.(*types.VmfsDatastoreInfo); ok {
		unmounted[w.Host.Self.Value+"|"+v.Vmfs.Extent[0].DiskName] = true
	}
	detach(ctx, d, w)
	body.Res = &types.RemoveDatastoreResponse{}
	return body
}

// QueryAvailableDisksForVmfs gives the iSCSI disks no VMFS datastore uses, and, for a datastore,
// also its own disk when that grew past its capacity.
func (w *hostDatastores) QueryAvailableDisksForVmfs(ctx *simulator.Context, req *types.QueryAvailableDisksForVmfs) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	var list []types.HostScsiDisk
	var own *simulator.Datastore
	if req.Datastore != nil {
		own, _ = simulator.Map.Get(*req.Datastore).(*simulator.Datastore)
	}
	for _, naa := range sortedKeys(w.st.disks) {
		disk := w.st.disks[naa]
		d := vmfsOn(naa)
		if d == nil || (d == own && size(disk) > d.Summary.Capacity) {
			list = append(list, *disk)
		}
	}
	return &methods.QueryAvailableDisksForVmfsBody{Res: &types.QueryAvailableDisksForVmfsResponse{Returnval: list}}
}

func sortedKeys(m map[string]*types.HostScsiDisk) []string {
	var keys []string
	for k := range m {
		keys = append(keys, k)
	}
	sort.Strings(keys)
	return keys
}

func size(d *types.HostScsiDisk) int64 { return d.Capacity.Block * int64(d.Capacity.BlockSize) }

func partitionSpec(d *types.HostScsiDisk) types.HostDiskPartitionSpec {
	return types.HostDiskPartitionSpec{PartitionFormat: "gpt", TotalSectors: d.Capacity.Block,
		Partition: []types.HostDiskPartitionAttributes{{Partition: 1, StartSector: 2048, EndSector: d.Capacity.Block - 1,
			Type: "AA31E02A400F11DB9590000C2911D1B8", Guid: "", Logical: false}}}
}

func extentOption(d *types.HostScsiDisk) types.VmfsDatastoreSingleExtentOption {
	lba := func(b int64) types.HostDiskDimensionsLba {
		return types.HostDiskDimensionsLba{BlockSize: 512, Block: b}
	}
	r := types.HostDiskPartitionBlockRange{Partition: 1, Type: "vmfs", Start: lba(2048), End: lba(d.Capacity.Block - 1)}
	total := lba(d.Capacity.Block)
	return types.VmfsDatastoreSingleExtentOption{VmfsExtent: r, VmfsDatastoreBaseOption: types.VmfsDatastoreBaseOption{
		Layout: types.HostDiskPartitionLayout{Total: &total, Partition: []types.HostDiskPartitionBlockRange{r}}}}
}

func (w *hostDatastores) diskAt(p string) *types.HostScsiDisk {
	for _, d := range w.st.disks {
		if d.DevicePath == p || d.CanonicalName == p {
			return d
		}
	}
	return nil
}

func (w *hostDatastores) QueryVmfsDatastoreCreateOptions(ctx *simulator.Context, req *types.QueryVmfsDatastoreCreateOptions) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.QueryVmfsDatastoreCreateOptionsBody{}
	d := w.diskAt(req.DevicePath)
	if d == nil {
		body.Fault_ = fault("no disk "+req.DevicePath, &types.NotFound{})
		return body
	}
	major := req.VmfsMajorVersion
	if major == 0 {
		major = 6
	}
	spec := &types.VmfsDatastoreCreateSpec{VmfsDatastoreSpec: types.VmfsDatastoreSpec{DiskUuid: d.Uuid}, Partition: partitionSpec(d),
		Vmfs: types.HostVmfsSpec{Extent: types.HostScsiDiskPartition{DiskName: d.CanonicalName, Partition: 1}, BlockSizeMb: 1, MajorVersion: major}}
	info := &types.VmfsDatastoreAllExtentOption{VmfsDatastoreSingleExtentOption: extentOption(d)}
	body.Res = &types.QueryVmfsDatastoreCreateOptionsResponse{Returnval: []types.VmfsDatastoreOption{{Info: info, Spec: spec}}}
	return body
}

func newUUID() string {
	b := make([]byte, 16)
	_, _ = rand.Read(b)
	return fmt.Sprintf("%x-%x-%x-%x", b[0:4], b[4:8], b[8:10], b[10:16])
}

func (w *hostDatastores) CreateVmfsDatastore(ctx *simulator.Context, req *types.CreateVmfsDatastore) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.CreateVmfsDatastoreBody{}
	spec := req.Spec
	naa, name := spec.Vmfs.Extent.DiskName, spec.Vmfs.VolumeName
	disk := w.st.disks[naa]
	switch {
	case disk == nil:
		body.Fault_ = fault("no disk "+naa, &types.NotFound{})
	case vmfsOn(naa) != nil:
		body.Fault_ = fault("disk "+naa+" is in use", &types.PlatformConfigFault{Text: "disk " + naa + " is in use"})
	case name == "":
		body.Fault_ = fault("no volume name", &types.InvalidArgument{InvalidProperty: "spec.vmfs.volumeName"})
	case datastoreNamed(name) != nil:
		body.Fault_ = fault("datastore "+name+" exists", &types.DuplicateName{Name: name, Object: datastoreNamed(name).Self})
	}
	if body.Fault_ != nil {
		return body
	}
	dir := "vmfs-" + naa
	if err := os.MkdirAll(dir, 0755); err != nil {
		body.Fault_ = fault(err.Error(), &types.PlatformConfigFault{Text: err.Error()})
		return body
	}
	res := w.HostDatastoreSystem.CreateLocalDatastore(ctx, &types.CreateLocalDatastore{This: w.Self, Name: name, Path: dir}).(*methods.CreateLocalDatastoreBody)
	if res.Fault_ != nil {
		body.Fault_ = res.Fault_
		return body
	}
	d := simulator.Map.Get(res.Res.Returnval).(*simulator.Datastore)
	major := spec.Vmfs.MajorVersion
	if major == 0 {
		major = 6
	}
	version := map[int32]string{5: "5.81", 6: "6.82"}[major]
	capacity, now := size(disk), time.Now()
	uuid := newUUID()
	ctx.WithLock(d, func() {
		d.Info = &types.VmfsDatastoreInfo{
			DatastoreInfo: types.DatastoreInfo{Name: name, Url: dir, FreeSpace: capacity, MaxFileSize: 64 << 40,
				MaxVirtualDiskCapacity: 62 << 40, Timestamp: &now},
			MaxPhysicalRDMFileSize: 64 << 40, MaxVirtualRDMFileSize: 62 << 40,
			Vmfs: &types.HostVmfsVolume{HostFileSystemVolume: types.HostFileSystemVolume{Type: "VMFS", Name: name, Capacity: capacity},
				BlockSizeMb: 1, MaxBlocks: 63963136, MajorVersion: major, Version: version, Uuid: uuid,
				Extent: []types.HostScsiDiskPartition{{DiskName: naa, Partition: 1}}, Ssd: types.NewBool(true), Local: types.NewBool(false)},
		}
		d.Summary.Type, d.Summary.Capacity, d.Summary.FreeSpace = "VMFS", capacity, capacity
		d.Summary.MultipleHostAccess = types.NewBool(false)
		d.Host[0].MountInfo.Path = "/vmfs/volumes/" + uuid
	})
	for k := range unmounted {
		if strings.HasSuffix(k, "|"+naa) {
			delete(unmounted, k)
		}
	}
	body.Res = &types.CreateVmfsDatastoreResponse{Returnval: d.Self}
	return body
}

func (w *hostDatastores) vmfs(ref types.ManagedObjectReference) (*simulator.Datastore, *types.HostVmfsVolume, *types.HostScsiDisk) {
	d, ok := simulator.Map.Get(ref).(*simulator.Datastore)
	if !ok {
		return nil, nil, nil
	}
	v, ok := d.Info.(*types.VmfsDatastoreInfo)
	if !ok || !mountedOn(d, w.Host.Self) {
		return nil, nil, nil
	}
	return d, v.Vmfs, w.st.disks[v.Vmfs.Extent[0].DiskName]
}

func (w *hostDatastores) QueryVmfsDatastoreExpandOptions(ctx *simulator.Context, req *types.QueryVmfsDatastoreExpandOptions) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.QueryVmfsDatastoreExpandOptionsBody{}
	d, v, disk := w.vmfs(req.Datastore)
	if d == nil {
		body.Fault_ = fault("no VMFS datastore mounted here", &types.NotFound{})
		return body
	}
	var opts []types.VmfsDatastoreOption
	if disk != nil && size(disk) > v.Capacity {
		info := extentOption(disk)
		opts = append(opts, types.VmfsDatastoreOption{Info: &info, Spec: &types.VmfsDatastoreExpandSpec{
			VmfsDatastoreSpec: types.VmfsDatastoreSpec{DiskUuid: disk.Uuid}, Partition: partitionSpec(disk), Extent: v.Extent[0]}})
	}
	body.Res = &types.QueryVmfsDatastoreExpandOptionsResponse{Returnval: opts}
	return body
}

func (w *hostDatastores) ExpandVmfsDatastore(ctx *simulator.Context, req *types.ExpandVmfsDatastore) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.ExpandVmfsDatastoreBody{}
	d, v, disk := w.vmfs(req.Datastore)
	switch {
	case d == nil:
		body.Fault_ = fault("no VMFS datastore mounted here", &types.NotFound{})
	case req.Spec.Extent.DiskName != v.Extent[0].DiskName || disk == nil:
		body.Fault_ = fault("bad extent", &types.InvalidArgument{InvalidProperty: "spec.extent"})
	case size(disk) <= v.Capacity:
		body.Fault_ = fault("no space to expand into", &types.PlatformConfigFault{Text: "no space to expand into"})
	}
	if body.Fault_ != nil {
		return body
	}
	ctx.WithLock(d, func() {
		grow := size(disk) - v.Capacity
		v.Capacity = size(disk)
		info := d.Info.GetDatastoreInfo()
		info.FreeSpace += grow
		d.Summary.Capacity, d.Summary.FreeSpace = v.Capacity, info.FreeSpace
	})
	body.Res = &types.ExpandVmfsDatastoreResponse{Returnval: d.Self}
	return body
}
